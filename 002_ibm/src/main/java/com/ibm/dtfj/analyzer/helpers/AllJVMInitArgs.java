package com.ibm.dtfj.analyzer.helpers;

import com.ibm.dtfj.analyzer.base.SimpleAnalyzerBean;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaRuntime;

/**
 * Returns a list of JVM init arguments.
 */

public class AllJVMInitArgs extends SimpleAnalyzerBean
{
	/**
	 * Gets an instance of this class.
	 * An instance is allocated and setParent is called if there is no
	 * object already cached under the specified parent.
	 * @param context The analysis context.
	 * @param parent A JavaRuntime instance.
	 * @return An AllJVMInitArgs instance.
	 */
	public static AllJVMInitArgs getInstance(IAnalyzerContext context, JavaRuntime parent)
	{
		return (AllJVMInitArgs)getInstance(context, AllJVMInitArgs.class.getName(), parent);
	}

	/* ------------------------------------------------------------ */

	private AllJVMInitArgs delegate = null;

	public void setParent(Object parent)
	{
		super.setParent(parent);
		// The dtfj10 class is cast to this type, so it is a subclass and runs this setParent too.
		// The exact-class check stops it from loading yet another delegate.
		if (getClass().equals(AllJVMInitArgs.class)) {
			delegate = (AllJVMInitArgs) getContext().loadAnalyzer(
					com.ibm.dtfj.analyzer.helpers.dtfj10.AllJVMInitArgs.class.getName(), 
					parent);
		}
	}

	/* ------------------------------------------------------------ */

	/**
	 * @return table of JVM init arguments
	 */
	public IAnalysisReport produceReport()
	{
		// All work is forwarded to the delegate; this class holds no data of its own.
		return delegate.produceReport();
	}

	/**
	 * Returns the value of a given initialization parameter, or null if not found.
	 * @param key Which parameter
	 * @return The parameter's value or null
	 */
	public String getArgByName(String key) throws DTFJException
	{
		return delegate.getArgByName(key);
	}
}
