package com.ibm.dtfj.analyzer.helpers.dtfj00;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.java.JavaRuntime;

/**
 * JavaVMInitArgs reporting for the first version of the DTFJ API, which does
 * not support JavaVMInitArgs.
 */

public class AllJVMInitArgs extends
		com.ibm.dtfj.analyzer.helpers.AllJVMInitArgs {

	/**
	 * Call once, with the JavaRuntime this report describes; a second call trips the assertion
	 * when assertions are enabled.
	 */
	public void setParent(Object theParent) {
		assert this.theJavaRuntime == null;
		super.setParent(theParent);
		this.theJavaRuntime = (JavaRuntime)theParent;
	}

	private JavaRuntime theJavaRuntime = null;
	
	/**
	 * The report always holds a single DataUnavailable message, because this API version exposes
	 * no init args.
	 */
	public IAnalysisReport produceReport() {
		IAnalysisReport out = allocateReport(null);
		
		logExceptionMessage("Unable to produce a report", new DataUnavailable("JavaVMInitArgs are not supported in this version of the DTFJ API"), out);
		
		return out;
	}

	/**
	 * Provide the value of the argument which has a given name.
	 * <p>
	 * Not supported in this version of the DTFJ API.
	 * @param argName is the name of the parameter of interest
	 * @throws DTFJException always, as JavaVMInitArgs are not available
	 */
	public String getArgByName(String argName) throws DTFJException {
		throw new DataUnavailable("JavaVMInitArgs are not supported in this version of the DTFJ API");
	}
}
