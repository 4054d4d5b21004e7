/*
 * Extends the generic Java object helper so that its basic report also prints the SOV heap and
 * lock attribute strings of the SovJavaObject parent. If a value is null or its lookup fails, an
 * exception message is logged under the field's label instead.
 */
package com.ibm.dtfj.analyzer.helpers.sov;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.util.UnexpectedNullException;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.sov.SovJavaObject;

/**
 * SOV-specific Java object helper that adds the heap and lock attributes to the basic report.
 *
 */

public class OneJavaObject extends com.ibm.dtfj.analyzer.helpers.OneJavaObject {

	private SovJavaObject theSovJavaObject = null;
	
	/**
	 * The parent must be a SovJavaObject; the assert expects setParent to be called only once.
	 */
	public void setParent(Object parent) {
		assert(theSovJavaObject == null);
		super.setParent(parent);
		theSovJavaObject = (SovJavaObject)parent;
	}
	
	protected void printBasic(IAnalysisReport out) {
		super.printBasic(out);
		String attr;
		
		try {
			attr = theSovJavaObject.getHeapAttributes();
			if (attr != null) {
				out.printField("Sov Heap Attributes",attr);
			}
			else {
				logExceptionMessage("Sov Heap Attributes", new UnexpectedNullException(), out);
			}
		} catch (DTFJException ex) {
			logExceptionMessage("Sov Heap Attributes",ex,out);
		}

		// Read outside the try because it declares no DTFJException, so a failed heap lookup does
		// not skip the lock attributes.
		attr = theSovJavaObject.getLockAttributes();
		if (attr != null) {
			out.printField("Sov Lock Attributes",attr);
		}
		else {
			logExceptionMessage("Sov Lock Attributes", new UnexpectedNullException(), out);
		}
	}
}
