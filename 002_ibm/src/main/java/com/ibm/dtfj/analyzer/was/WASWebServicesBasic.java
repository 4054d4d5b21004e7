/*
 * Prints three Axis2 web-service counts from a dump's current Java runtime, each including
 * subclasses: configurations, operation definitions and operation contexts in progress. The
 * ObjectFinder is set up on demand through an InitializationHelper, and printSummary returns after
 * logging if that setup fails.
 */
package com.ibm.dtfj.analyzer.was;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectFinder;
import com.ibm.dtfj.analyzer.util.InitializationHelper;
import com.ibm.dtfj.analyzer.was.base.WASAnalyzerBase;
import com.ibm.dtfj.image.DTFJException;

public class WASWebServicesBasic extends WASAnalyzerBase {
	public String getVersion() { return "1.0.0." + "20080310"; }

	public String getShortDescription() { return getString("WASWebServicesBasic.ShortDescription"); }
	public boolean isPrimaryAnalyzer() { return false; }
	
	private ObjectFinder objectFinder = null;

	private InitializationHelper initializationHelper = new InitializationHelper(this) {
		public void initialize() throws DTFJException
		{
			// Binds to whatever runtime the context reports as current at the moment
			// initialization runs.
			objectFinder = ObjectFinder.getInstance(getContext(), getContext().getCurrentJavaRuntime());
		}
	};

	public void printSummary(IAnalysisReport out) {

		try {
			initializationHelper.checkInitialization();
		} catch (DTFJException e) {
			logExceptionMessage("WASWebServicesBasic.Cannot_initialize_the_WASWebServicesBasic_analyzer", e, out);
			return;
		}

		// This point is reached only after setup succeeded. The three counts are separate calls
		// printed in a fixed order.
		objectFinder.printObjectCountIncludingSubclasses(out, "Number of Axis2 configurations", "org/apache/axis2/engine/AxisConfiguration");
		objectFinder.printObjectCountIncludingSubclasses(out, "Number of distinct Axis2 operation definitions", "org/apache/axis2/description/AxisOperation");
		objectFinder.printObjectCountIncludingSubclasses(out, "Number of Axis2 operations in progresss", "org/apache/axis2/context/OperationContext");
	}
	
}
