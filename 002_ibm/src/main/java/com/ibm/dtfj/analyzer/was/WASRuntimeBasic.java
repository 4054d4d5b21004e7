/*
 * Groups the deployed enterprise applications, WAR modules and EJB modules found in a WAS dump,
 * counts how many of each are not in STARTED state, and prints a summary and a per-application
 * listing. scan runs through the InitializationHelper when printSummary or printDetails calls
 * checkInitialization, and it fills deployedAppsTable, orphanDeployedApp and the six counters that
 * both printers then read. Each module is attached to its application by looking up its
 * deployedApplication field in the table; a module with no match or an unreadable link goes to the
 * orphan entry. produceReport puts the embedded WASHeader report first, then the summary and
 * detail sections.
 */
package com.ibm.dtfj.analyzer.was;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IMessageLogger;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ListObjectInstancesWithSubClasses;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapperCollection;
import com.ibm.dtfj.analyzer.util.InitializationHelper;
import com.ibm.dtfj.analyzer.was.base.WASAnalyzerBase;
import com.ibm.dtfj.image.DTFJException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Analyze the deployed enterprise applications, WAR modules and EJB modules
 * of a WAS server.
 */
public class WASRuntimeBasic extends WASAnalyzerBase {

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
		return getString("WASRuntimeBasic.ShortDescription");
	}

	public boolean isPrimaryAnalyzer() {
		return true;
	}

	// ********************************************************************
	
	private InitializationHelper initializationHelper = new InitializationHelper(this) {
		// Delegates to scan, so the table, orphan entry and counters are filled before either
		// printer reads them.
		public void initialize() throws DTFJException {
			scan();
		}
	};
	
	/**
	 * Maps each wrapped DeployedApplicationImpl to its OneDeployedApp; being a LinkedHashMap, it
	 * gives back values in the order scan inserted them, which is the order the details are
	 * printed in.
	 */
	private Map deployedAppsTable;

	/**
	 * Holds modules whose application could not be found; its deployedApp is null, so its
	 * printDetails prints module rows without an application line.
	 */
	private OneDeployedApp orphanDeployedApp;

	private class OneDeployedApp {
		// DeployedApplicationImpl object
		ObjectWrapper deployedApp;

		// Contains wrapped DeployedWARModuleImpl objects
		ArrayList warModules = new ArrayList();

		// Contains wrapped DeployedEJBModuleImpl objects
		ArrayList ejbModules = new ArrayList();

		OneDeployedApp(ObjectWrapper deployedApp) {
			this.deployedApp = deployedApp;
		}

		/**
		 * The application line nests a verbatim section inside a three-column section: the inner
		 * endSection closes the "EnterpriseApp: name" text before state and appDeploymentName fill
		 * the next columns, and each module row follows the same pattern with name and state only.
		 */
		void printDetails(IAnalysisReport out) {
			// General information
			if(deployedApp != null) {
				out.startFormatSection("FORMAT_COLUMNS","2 1 1");
				out.startFormatSection("FORMAT_VERBATIM");
				out.printLiteral("EnterpriseApp: ");
				deployedApp.printValueAtPath(out,"","name");
				out.endSection();
				deployedApp.printValueAtPath(out,"","state");
				deployedApp.printValueAtPath(out,"","appDeploymentName");
				out.endSection();
			}

			// Web modules
			for (int i = 0; i < warModules.size(); i++) {
				ObjectWrapper w = (ObjectWrapper)warModules.get(i);
				out.startFormatSection("FORMAT_COLUMNS","2 1 1");
				out.startFormatSection("FORMAT_VERBATIM");
				out.printLiteral("WAR module: ");
				w.printValueAtPath(out,"","name");
				out.endSection();
				w.printValueAtPath(out,"","state");
				out.endSection();
			}

			// Ejb modules
			for (int i = 0; i < ejbModules.size(); i++) {
				ObjectWrapper w = (ObjectWrapper)ejbModules.get(i);
				out.startFormatSection("FORMAT_COLUMNS","2 1 1");
				out.startFormatSection("FORMAT_VERBATIM");
				out.printLiteral("EJB module: ");
				w.printValueAtPath(out,"","name");
				out.endSection();
				w.printValueAtPath(out,"","state");
				out.endSection();
			}
		}
	}

	private int numDeployedApps = 0;
	private int numDeployedAppsNotStarted = 0;
	
	private int numDeployedWARs = 0;
	private int numDeployedWARsNotStarted = 0;
	
	private int numDeployedEJBs = 0;
	private int numDeployedEJBsNotStarted = 0;
	
	/**
	 * Created on the first failed module-to-application lookup and left null when every lookup
	 * succeeds; printDetails prints it only when it exists.
	 */
	IAnalysisReport scanErrorsReport = null;

	/**
	 * @param w - A wrapped deployed component
	 * @return true if the component is in state STARTED
	 */
	private boolean _checkIfComponentStarted(ObjectWrapper w) {
		// Any exception while reading the state, such as a missing field, is logged and counted as
		// not started; the comparison is exact and case-sensitive, so a state of "STOPPED" or
		// "started" both return false.
		boolean rc;
		try {
			String state = w.getValueAtPath("state").getStringValue(); 
			rc = "STARTED".equals(state);
		} catch(Exception e) {
			logExceptionMessage("WASRuntimeBasic.Cannot_determine_the_state_of_component",e,null);
			rc = false;
		}
		return rc;
	}

	/*
	 * -----------------------------------------------------------
	 * 	InitializationHelper code
	 * -----------------------------------------------------------
	 */

	private void scan() {
		// A fresh table and orphan entry are built here, so this method sets up the collections
		// from scratch rather than adding to a previous run's.
		deployedAppsTable = new LinkedHashMap();

		orphanDeployedApp = new OneDeployedApp(null);

		// Applications are scanned first so the table already holds every application when the
		// module loops look up their owners.
		ObjectWrapperCollection deployedApps = ListObjectInstancesWithSubClasses.getInstance(getContext(), "com/ibm/ws/runtime/component/DeployedApplicationImpl");
		Iterator it = deployedApps.iterator();
		while(it.hasNext()) {
			ObjectWrapper w = (ObjectWrapper)it.next();
			OneDeployedApp oda = new OneDeployedApp(w);
			oda.deployedApp = w;
			deployedAppsTable.put(w,oda);
			numDeployedApps++;
			if(!_checkIfComponentStarted(w)) {
				numDeployedAppsNotStarted++;
			}
		}

		ObjectWrapperCollection deployedWARs = ListObjectInstancesWithSubClasses.getInstance(getContext(), "com/ibm/ws/runtime/component/DeployedWARModuleImpl");
		it = deployedWARs.iterator();
		while(it.hasNext()) {
			ObjectWrapper w = (ObjectWrapper)it.next();
			ObjectWrapper deployedApplication;
			OneDeployedApp oda;
			try {
				deployedApplication = w.getValueAtPath("deployedApplication");
				// get returns null when the module's deployedApplication value matches no stored
				// key, and the check below then sends the module to the orphan entry.
				oda = (OneDeployedApp)deployedAppsTable.get(deployedApplication);
			} catch(DTFJException e) {
				if(scanErrorsReport == null) {
					// The error report is allocated lazily here, and the same instance is reused
					// for every later lookup failure, WAR or EJB.
					scanErrorsReport = allocateSecondaryReport("scanErrors",null);
				}
				logExceptionMessage("WASRuntimeBasic.Cannot_find_the_deployed_app_associated_with_a_WAR_module",e,scanErrorsReport);
				oda = null;
			}
			if(oda == null) {
				oda = orphanDeployedApp;
			}
			oda.warModules.add(w);
			numDeployedWARs++;
			if(!_checkIfComponentStarted(w)) {
				numDeployedWARsNotStarted++;
			}
		}

		// EJB modules go through the same lookup, orphan fallback and state counting as the WAR
		// modules above.
		ObjectWrapperCollection deployedEJBs = ListObjectInstancesWithSubClasses.getInstance(getContext(), "com/ibm/ws/runtime/component/DeployedEJBModuleImpl");
		it = deployedEJBs.iterator();
		while(it.hasNext()) {
			ObjectWrapper w = (ObjectWrapper)it.next();
			ObjectWrapper deployedApplication;
			OneDeployedApp oda;
			try {
				deployedApplication = w.getValueAtPath("deployedApplication");
				oda = (OneDeployedApp)deployedAppsTable.get(deployedApplication);
			} catch(DTFJException e) {
				if(scanErrorsReport == null) {
					scanErrorsReport = allocateSecondaryReport("scanErrors",null);
				}
				logExceptionMessage("WASRuntimeBasic.Cannot_find_the_deployed_app_associated_with_a_EJB_module",e,scanErrorsReport);
				oda = null;
			}
			if(oda == null) {
				oda = orphanDeployedApp;
			}
			oda.ejbModules.add(w);
			numDeployedEJBs++;
			if(!_checkIfComponentStarted(w)) {
				numDeployedEJBsNotStarted++;
			}
		}
	}
	
	/*
	 * -----------------------------------------------------------
	 * 	Produce reports
	 * -----------------------------------------------------------
	 */

	public void printSummary(IAnalysisReport out) {
		try {
			initializationHelper.checkInitialization();
		} catch(DTFJException e) {
			logExceptionMessage("WASRuntimeBasic.Cannot_initialize_the_WASRuntimeBasic_analyzer",e,out);
			return;
		}
		out.printField("Number of deployed Enterprise Applications",numDeployedApps);
		out.printField("Number of deployed Enterprise Applications not started",numDeployedAppsNotStarted);
		// The low-level observation is logged only when at least one application is not started;
		// the WAR and EJB checks below follow the same rule.
		if(numDeployedAppsNotStarted > 0) {
			logMessage(IMessageLogger.LEVEL_DBDA_OBSERVATION_LOW,"WASRuntimeBasic.(minor_observation)_Some_Enterprise_Applications_in_this_JVM_are_not_started",out);
		}
		out.printField("Number of deployed WAR modules",numDeployedWARs);
		out.printField("Number of deployed WAR modules not started",numDeployedWARsNotStarted);
		if(numDeployedWARsNotStarted > 0) {
			logMessage(IMessageLogger.LEVEL_DBDA_OBSERVATION_LOW,"WASRuntimeBasic.(minor_observation)_Some_WAR_modules_in_this_JVM_are_not_started",out);
		}
		out.printField("Number of deployed EJB modules",numDeployedEJBs);
		out.printField("Number of deployed EJB modules not started",numDeployedEJBsNotStarted);
		if(numDeployedEJBsNotStarted > 0) {
			logMessage(IMessageLogger.LEVEL_DBDA_OBSERVATION_LOW,"WASRuntimeBasic.(minor_observation)_Some_EJB_modules_in_this_JVM_are_not_started",out);
		}
	}
	
	public void printDetails(IAnalysisReport out) {
		try {
			initializationHelper.checkInitialization();
		} catch(DTFJException e) {
			logExceptionMessage("WASRuntimeBasic.Error_during_initialization_of_the_WASRuntimeBasic_analyzer",e,out);
			return;
		}
		{
			// Each application, in scan order, is printed in its own standout section with its WAR
			// and EJB modules under it.
			Iterator it = deployedAppsTable.values().iterator();
			while(it.hasNext()) {
				OneDeployedApp oda = (OneDeployedApp)it.next();
				out.startSection("","TAG_STANDOUT");
				oda.printDetails(out);
				out.endSection();
			}
			// Scan errors are printed after all applications and before the orphan modules.
			if(scanErrorsReport != null) {
				out.printReport(scanErrorsReport);
			}
		}
		// The orphan section appears only when at least one WAR or EJB module could not be matched
		// to an application.
		if(orphanDeployedApp.warModules.size() > 0 || orphanDeployedApp.ejbModules.size() > 0) {
			out.printLiteral("WAR/EJB modules not associated with an Enterprise Application");
			out.startSection("","TAG_STANDOUT");
			orphanDeployedApp.printDetails(out);
			out.endSection();
		}
	}

	public IAnalysisReport produceReport () {
		IAnalysisReport out = allocateReport(null);
		// The WASHeader report is embedded for the same Java runtime before this analyzer's own
		// sections.
		printEmbeddedReport(out,"Common WAS header information",WASHeader.class.getName(),getContext().getCurrentJavaRuntime(),"TAG_MAJORHEADING");
		out.startSection("Summary information","TAG_MAJORHEADING");
		printSummary(out);
		out.endSection();
		out.startSection("Detailed information","TAG_MAJORHEADING");
		printDetails(out);
		out.endSection();
		return out;
	}
}
