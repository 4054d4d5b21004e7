/*
 * Describes a root held in a static field, identified by its declaring class and field name, with
 * a report line of the form Class.field followed by the object's string form.
 */
package com.ibm.dtfj.analyzer.internal;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.internal.interfaces.IObjectSize;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaField;

/**
 * RootDef - static root for a live object.
 */

public class RootDef extends RootBase {
	private JavaClass cls;
	private JavaField fld;
	
	public RootDef(JavaClass cls, JavaField fld, IObjectSize obj) {
		super(obj);
		this.cls = cls;
		this.fld = fld;
		if (obj==null) {
			throw new RuntimeException("Null object to RootDef");
		}
	}
	public void addToReport(IAnalysisReport report) throws CorruptDataException {
		String cname = null;
		String fname = null;
		String oname = null;
		// ClassNameHelper turns the class name into the canonical form used in the label; corrupt
		// data here propagates to the caller.
		cname = ClassNameHelper.makeCanonicalName(cls.getName());
		fname = fld.getName();
		oname = obj.toString();
		report.printField(cname + "." + fname, oname );
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// toString cannot throw the checked CorruptDataException, so a failure prints its stack
		// trace and returns fallback text naming the object.
		try{
		return "Static root " + ClassNameHelper.makeCanonicalName(cls.getName()) + "." + fld.getName() + " " +obj.getSize();
		}
		catch(CorruptDataException cde){
			cde.printStackTrace();
			return "Root EXCEPTION " + cde + " Root obj " + obj;
		}
	}
}
