package com.ibm.dtfj.analyzer.helpers.dtfj10;

import com.ibm.dtfj.analyzer.util.AddressFormatter;
import com.ibm.dtfj.analyzer.util.UnexpectedNullException;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.java.JavaMonitor;

public class OneJavaMonitor extends com.ibm.dtfj.analyzer.helpers.dtfj00.OneJavaMonitor {
	// Keep hold of our parent
	private JavaMonitor theJavaMonitor = null;

	/*
	 * We start by using the setParent() mechanism to remember which JavaMonitor we are looking at
	 */
	public void setParent(Object parent) {
		super.setParent(parent);
		theJavaMonitor = (JavaMonitor) parent;
	}

	/* 
	 * New version of this routine overriding the version in dtfj00/OneJavaMonitor
	 */
	protected String getID()  throws DTFJException {
		// The monitor ID is shown as the hex form of its address. A null ID is reported as
		// UnexpectedNullException instead of being dereferenced.
		ImagePointer id = theJavaMonitor.getID();
		if(id != null) {
			return AddressFormatter.toHexString(id.getAddress());
		} else {
			throw new UnexpectedNullException("JavaMonitor.getID()");
		}
	}
}
// NB! Everything else comes from OneJavaMonitor in dtfj00
