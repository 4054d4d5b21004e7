/*
 * Prints basic web container counts from a dump's current Java runtime: servlets, JSP pages,
 * servlet requests and HTTP sessions, each counted with subclasses. An ObjectFinder is set up on
 * demand through an InitializationHelper before any count is taken. If that setup fails,
 * printSummary logs the failure and prints nothing else.
 */
package com.ibm.dtfj.analyzer.was;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectFinder;
import com.ibm.dtfj.analyzer.util.InitializationHelper;
import com.ibm.dtfj.analyzer.was.base.WASAnalyzerBase;
import com.ibm.dtfj.image.DTFJException;

public class WASWebContainerBasic extends WASAnalyzerBase {
	public String getVersion() { return "1.0.0." + "20080310"; }

	public String getShortDescription() { return getString("WASWebContainerBasic.ShortDescription"); }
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
			logExceptionMessage("WASWebContainerBasic.Cannot_initialize_the_WASWebContainerBasic_analyzer", e, out);
			return;
		}

		try {
			// JspPage extends Servlet, so JSP objects are included in the servlet count.
			// Subtracting them leaves plain servlets; for example, 120 servlets with 45 JSPs
			// prints 75.
			int numServlets = objectFinder.getObjectCountIncludingSubclasses("javax/servlet/Servlet");
			int numJspPages = objectFinder.getObjectCountIncludingSubclasses("javax/servlet/jsp/JspPage");
			out.printField("Number of servlets (excluding JSPs)", numServlets - numJspPages);
			out.printField("Number of JSP pages", numJspPages);
		} catch (DTFJException e) {
			logExceptionMessage("Number of servlets (excluding JSPs)", e, out);
			logExceptionMessage("Number of JSP pages", e, out);
		}
		// These counts print through the finder itself and sit outside the try block above.
		objectFinder.printObjectCountIncludingSubclasses(out, "Number of servlet requests", "javax/servlet/ServletRequest");
		objectFinder.printObjectCountIncludingSubclasses(out, "Number of HTTP sessions", "javax/servlet/http/HttpSession");
		
	}
	
}
