/*
 * Reads the WebSphere system management state from a dump and reports it. printSummary looks for
 * exactly one AdminServiceImpl instance, prints its server and admin types, counts ServerInfo and
 * StatusReport objects, and checks a NodeSync object for its connection state and failure count,
 * logging medium observations when they look unhealthy. printDetails lists every ServerInfo and
 * StatusReport as a row of columns. Both methods first run the lazy initialization that sets
 * objectFinder, and produceReport places a common WAS header, then the summary, then the details,
 * under major headings.
 */
package com.ibm.dtfj.analyzer.was;

import static com.ibm.dtfj.analyzer.ext.IAnalysisReport.*;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IMessageLogger;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ListObjectInstancesWithSubClasses;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectFinder;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapperCollection;
import com.ibm.dtfj.analyzer.j2se.wrappers.DateWrapper;
import com.ibm.dtfj.analyzer.util.InitializationHelper;
import com.ibm.dtfj.analyzer.was.base.WASAnalyzerBase;
import com.ibm.dtfj.image.DTFJException;

/**
 * A simple WAS system management analyzer
 */
public class WASSystemManagementBasic extends WASAnalyzerBase {
	
	public String getVersion() {
		return "1.0.0.20120402"; //$NON-NLS-1$
	}

	public String getShortDescription() {
		return getString("WASSystemManagementBasic.ShortDescription"); //$NON-NLS-1$
	}
	
	public boolean isPrimaryAnalyzer() {
		return true;
	}

	/**
	 * Stays null until initializationHelper runs initialize; printSummary uses it only after
	 * checkInitialization has returned without an exception.
	 */
	private ObjectFinder objectFinder = null;

	private InitializationHelper initializationHelper = new InitializationHelper(this) {
		public void initialize() throws DTFJException {
			// The finder is bound to the context's current Java runtime, so every count it prints
			// covers that runtime only.
			objectFinder = ObjectFinder.getInstance(getContext(), getContext().getCurrentJavaRuntime()); 
		}
	};

	
	/**
	 * Prints a high-level description of the WAS system management state
	 */
	public void printSummary(IAnalysisReport out) {
		try {
			// Must come before any use of objectFinder; if initialization throws, the error is
			// logged and nothing else is printed for this section.
			initializationHelper.checkInitialization();
		} catch (DTFJException e) {
			logExceptionMessage("WASSystemManagementBasic.Cannot_initialize_the_WASSystemManagementBasic_analyzer", e, out); //$NON-NLS-1$
			return;
		}
		
		try {
		
			ObjectWrapperCollection adminServiceImpls = ObjectWrapperCollection.getObjectInstancesWithSubClasses(getContext(), "com/ibm/ws/management/AdminServiceImpl"); //$NON-NLS-1$
			// Zero instances take this branch as well as several, so the read of index 0 below
			// only happens when exactly one AdminServiceImpl exists.
			if (adminServiceImpls.size() != 1) {
				out.printLiteral("This server may contain more than one system management configuration or a type of system management configuration that this analyzer does not recognize"); //$NON-NLS-1$
				out.printLiteral("Basic analysis can only be provided for simple system management configurations"); //$NON-NLS-1$
				out.printLiteral("Use a specialized WASSystemManagement analyzer to display the complex system management configuration"); //$NON-NLS-1$
				return;
			}
			ObjectWrapper adminServiceImpl = adminServiceImpls.getObjectWrapper(0);
			
			// printValueAtPath resolves the field path on the wrapped object and prints it under
			// the given label.
			adminServiceImpl.printValueAtPath(out, "Server type", "serverType");
			adminServiceImpl.printValueAtPath(out, "Admin type", "adminType");
			objectFinder.printObjectCountIncludingSubclasses(out, "Number of servers contacted by the discovery system - including self (ServerInfo)", "com/ibm/ws/management/discovery/ServerInfo"); //$NON-NLS-1$ //$NON-NLS-2$
			objectFinder.printObjectCountIncludingSubclasses(out, "Number of servers contacted by the monitoring system (StatusReport)", "com/ibm/ws/management/status/StatusReport"); //$NON-NLS-1$ //$NON-NLS-2$

			
			ObjectWrapperCollection nodeSyncs = ObjectWrapperCollection.getObjectInstancesWithSubClasses(getContext(), "com/ibm/ws/management/sync/NodeSync"); //$NON-NLS-1$
			// A missing NodeSync is reported as a plain message rather than an error, and the
			// synchronization checks are skipped.
			if (nodeSyncs.size() == 0) {
				out.printLiteral("No synchronization object in this server (not a node agent?)"); //$NON-NLS-1$
			} else {
				ObjectWrapper nodeSync = nodeSyncs.getObjectWrapper(-1);

				// printValueAtPath also returns the wrapper of the value it printed, which is
				// checked for null before use; only a false value raises the observation.
				ObjectWrapper connected = nodeSync.printValueAtPath(out, "Synchronization system connected", "connected");
				if (connected != null) {
					if (!connected.getBooleanValue()) {
						logMessage(IMessageLogger.LEVEL_DBDA_OBSERVATION_MEDIUM, "WASSystemManagementBasic.(medium_observation)_This_server_is_currently_not_connected_for_synchronization", out);				 //$NON-NLS-1$
					}
				}					

				// A slash in the path walks through nodeSyncTask first and then reads its state
				// field.
				nodeSync.printValueAtPath(out, "Synchronization system current state", "nodeSyncTask/state");
				
				ObjectWrapper consecutiveFailures = nodeSync.printValueAtPath(out, "Synchronization system consecutive failures", "nodeSyncTask/consecutiveFailures");

				if (consecutiveFailures != null) {
					// Any count above zero, for example 1, adds the observation; a count of 0 only
					// prints the number.
					if (consecutiveFailures.getIntegerValue() > 0) {
						logMessage(IMessageLogger.LEVEL_DBDA_OBSERVATION_MEDIUM, "WASSystemManagementBasic.(medium_observation)_This_server_has_recently_experienced_synchronization_failures", out);				 //$NON-NLS-1$
					}
				}
			}
			
		} catch (Exception e) {
			// Any exception in the body, runtime ones included, is logged and ends the summary;
			// lines already written stay in the report.
			logExceptionMessage("WASSystemManagementBasic.Error_generating_summary_SM_information", e, out); //$NON-NLS-1$
			return;
		}
	}
	
	
	/**
	 * 
	 * Prints a detailed description of the WAS system management state
	 */
	public void printDetails(IAnalysisReport out) {
		try {
			initializationHelper.checkInitialization();
		} catch (DTFJException e) {
			logExceptionMessage("WASSystemManagementBasic.Cannot_initialize_the_WASSystemManagementBasic_analyzer", e, out); //$NON-NLS-1$
			return;
		}
		
		// sectionDepth records the depth of this hidden-title wrapper so endSection(sectionDepth)
		// can close it, together with any inner sections an exception left open.
		int sectionDepth = out.startSection("", TAG_HIDETITLE); //$NON-NLS-1$

		try {
			
			out.startSection("Servers contacted by the discovery system - including self (ServerInfo)"); //$NON-NLS-1$
			
				ObjectWrapperCollection serverInfos = ListObjectInstancesWithSubClasses.getInstance(getContext(), "com/ibm/ws/management/discovery/ServerInfo"); //$NON-NLS-1$
				out.printField("Number of entries", serverInfos.size()); //$NON-NLS-1$
				
				for (int i=0; i<serverInfos.size(); i++) {
					ObjectWrapper serverInfo = serverInfos.getObjectWrapper(i);
					// Each entry becomes one row with column widths "3 2 1": a node:name cell,
					// then role, then pid.
					out.startFormatSection(FORMAT_COLUMNS, "3 2 1"); //$NON-NLS-1$
					
					// The verbatim subsection groups node, ":" and name into a single cell.
					out.startFormatSection(FORMAT_VERBATIM);
						serverInfo.printValueAtPath(out, "", "node");
						out.printLiteral(":"); //$NON-NLS-1$
						serverInfo.printValueAtPath(out, "", "name");
					out.endSection();
					
					serverInfo.printValueAtPath(out, "", "role");
					serverInfo.printValueAtPath(out, "pid", "pid");
					
					out.endSection();
					
				}
			out.endSection();

			out.startSection("Servers contacted by the monitoring system (StatusReport)"); //$NON-NLS-1$
			
				ObjectWrapperCollection statusReports = ListObjectInstancesWithSubClasses.getInstance(getContext(), "com/ibm/ws/management/status/StatusReport"); //$NON-NLS-1$
				out.printField("Number of entries", statusReports.size()); //$NON-NLS-1$
				
				for (int i=0; i<statusReports.size(); i++) {
					ObjectWrapper statusReport = statusReports.getObjectWrapper(i);
					out.startFormatSection(FORMAT_COLUMNS, "3 2 1"); //$NON-NLS-1$
					
					// Subtypes are tested in order: a deployment manager shows its cell and CELL,
					// while node agent, app server and any other report show node:_server with
					// NODE, APPSERVER or ???.
					if (statusReport.isInstanceOf("com/ibm/ws/management/status/DeploymentManagerStatusReport")) { //$NON-NLS-1$
						
						out.startFormatSection(FORMAT_VERBATIM);
							statusReport.printValueAtPath(out, "", "cell");
						out.endSection();

						out.printLiteral("CELL"); //$NON-NLS-1$
						
					} else if (statusReport.isInstanceOf("com/ibm/ws/management/status/NodeAgentStatusReport")) {	 //$NON-NLS-1$

						out.startFormatSection(FORMAT_VERBATIM);
							statusReport.printValueAtPath(out, "", "node");
							out.printLiteral(":"); //$NON-NLS-1$
							statusReport.printValueAtPath(out, "", "_server");
						out.endSection();
						
						out.printLiteral("NODE"); //$NON-NLS-1$

					} else if (statusReport.isInstanceOf("com/ibm/ws/management/status/AppServerStatusReport")) {	 //$NON-NLS-1$
						
						out.startFormatSection(FORMAT_VERBATIM);
							statusReport.printValueAtPath(out, "", "node");
							out.printLiteral(":"); //$NON-NLS-1$
							statusReport.printValueAtPath(out, "", "_server");
						out.endSection();

						out.printLiteral("APPSERVER"); //$NON-NLS-1$
						
					} else {
						
						out.startFormatSection(FORMAT_VERBATIM);
							statusReport.printValueAtPath(out, "", "node");
							out.printLiteral(":"); //$NON-NLS-1$
							statusReport.printValueAtPath(out, "", "_server");
						out.endSection();
						
						out.printLiteral("???"); //$NON-NLS-1$

					}
					
					// The timestamp is the third column and is printed through the DateWrapper
					// type named here.
					statusReport.printValueAtPath(out, "", "timestamp", DateWrapper.class.getName());
					
					out.endSection();
					
				}
			out.endSection();
			
		} catch (Exception e) {
			logExceptionMessage("WASSystemManagementBasic.Error_generating_detailed_SM_information", e, out); //$NON-NLS-1$
			// Closes back to the saved depth before returning, so the caller's own section nesting
			// stays balanced.
			out.endSection(sectionDepth);
			return;
		}
		
		out.endSection(sectionDepth);
	}

	
	public IAnalysisReport produceReport() {
		// Both print methods catch their own failures, so this method always returns the report
		// with all three parts started and closed.
		IAnalysisReport out = allocateReport(null);
		
		printEmbeddedReport(out,"Common WAS header information", WASHeader.class.getName(), getContext().getCurrentJavaRuntime(), TAG_MAJORHEADING); //$NON-NLS-1$
		
		out.startSection("Summary information", TAG_MAJORHEADING); //$NON-NLS-1$
		printSummary(out);
		out.endSection();

		out.startSection("Detailed information", TAG_MAJORHEADING); //$NON-NLS-1$
		printDetails(out);
		out.endSection();
		
		return out;
	}

}
