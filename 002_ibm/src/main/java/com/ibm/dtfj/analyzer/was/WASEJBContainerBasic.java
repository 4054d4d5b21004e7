/*
 * Counts EJB-related objects in the dump's current Java runtime and prints each count as a summary
 * field. The counting is done by an ObjectFinder that the InitializationHelper creates on first
 * use, so printSummary must pass checkInitialization before it touches that finder. Each count
 * uses printObjectCountIncludingSubclasses on a slash-separated type name, so it covers the named
 * type together with its subclasses.
 */
package com.ibm.dtfj.analyzer.was;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectFinder;
import com.ibm.dtfj.analyzer.util.InitializationHelper;
import com.ibm.dtfj.analyzer.was.base.WASAnalyzerBase;
import com.ibm.dtfj.image.DTFJException;

public class WASEJBContainerBasic extends WASAnalyzerBase {

	/**
	 * Returns the version of the analyzer, formatted as
	 * major.minor.build_release.yyyymmdd_of_last_update
	 */
	public String getVersion() {
		return "1.0.0.20080310";
	}

	/**
	 * Returns the short description of the analyzer.
	 */
	public String getShortDescription() {
		return getString("WASEJBContainerBasic.ShortDescription");
	}

	public boolean isPrimaryAnalyzer() {
		return false;
	}

	// ********************************************************************

	private ObjectFinder objectFinder = null;
	
	/**
	 * The helper's initialize() fills objectFinder for the current Java runtime; until
	 * checkInitialization has run it, the field stays null.
	 */
	private InitializationHelper initializationHelper = new InitializationHelper(this) {
		public void initialize() throws DTFJException {
			objectFinder = ObjectFinder.getInstance(WASEJBContainerBasic.this.getContext(),WASEJBContainerBasic.this.getContext().getCurrentJavaRuntime());
		}
	};

	// ********************************************************************

	public void printSummary(IAnalysisReport out) {
		try {
			// On failure the error is logged into the report and the method returns before any
			// count is printed, because objectFinder may still be null.
			initializationHelper.checkInitialization();
		} catch(DTFJException e) {
			logExceptionMessage("WASEJBContainerBasic.Cannot_initialize_the_WASEJBContainerBasic_analyzer",e,out);
			return;
		}
		// HomeRecord instances stand for homes defined in the container, while EJBHome instances
		// are counted as the active homes; the remaining three lines count beans by their
		// javax.ejb interface.
		objectFinder.printObjectCountIncludingSubclasses(out,"Number of EJB homes defined","com/ibm/ejs/container/HomeRecord");
		objectFinder.printObjectCountIncludingSubclasses(out,"Number of EJB homes active","javax/ejb/EJBHome");
		objectFinder.printObjectCountIncludingSubclasses(out,"Number of entity beans","javax/ejb/EntityBean");
		objectFinder.printObjectCountIncludingSubclasses(out,"Number of session beans","javax/ejb/SessionBean");
		objectFinder.printObjectCountIncludingSubclasses(out,"Number of message driven beans","javax/ejb/MessageDrivenBean");
	}
}
