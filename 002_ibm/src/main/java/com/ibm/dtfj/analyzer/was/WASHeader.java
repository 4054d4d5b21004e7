/*
 * Builds the common header report for a WAS process dump: product version, process ID, host name,
 * dump time, server identity names, operating system, Java version and two install-root JVM
 * arguments. Each field is read and printed inside its own try block, so a DTFJException on one
 * field is logged into the report under that field's label and the later fields still print. The
 * WASVersion lookup and setContextAttributes run first, before any field is written, and a failure
 * there is caught as any Exception and logged without stopping the report.
 */
package com.ibm.dtfj.analyzer.was;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.helpers.AllJVMInitArgs;
import com.ibm.dtfj.analyzer.helpers.OneJavaRuntime;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapperCollection;
import com.ibm.dtfj.analyzer.util.UnexpectedNullException;
import com.ibm.dtfj.analyzer.was.base.WASAnalyzerBase;
import com.ibm.dtfj.image.DTFJException;

import java.util.Date;

public class WASHeader extends WASAnalyzerBase {

	/**
	 * Returns the version of the analyzer, formatted as
	 * major.minor.build_release.yyyymmdd_of_last_update
	 */
	public String getVersion() {
		return "1.0.0.20120327";
	}

	/**
	 * Returns the short description of the analyzer.
	 */
	public String getShortDescription() {
		return getString("WASHeader.ShortDescription");
	}

	public boolean isPrimaryAnalyzer() {
		return true;
	}

	/*
	 * -----------------------------------------------------------
	 * 	Analyzer Methods
	 * -----------------------------------------------------------
	 */

	public IAnalysisReport produceReport () {
		// Every field and every logged error below is written into this one report, which is
		// returned at the end.
		IAnalysisReport out = allocateReport(null);
		WASVersion wasVersion = WASVersion.getInstance(getContext(),getContext().getCurrentJavaRuntime());
		try {
			// The result is discarded here; this call only probes for version data before
			// setContextAttributes, and the string is fetched again for printing, where a second
			// failure is logged under the "WebSphere version" label.
			wasVersion.getWASVersionString();
			wasVersion.setContextAttributes();
		} catch(Exception e) {
			logExceptionMessage("WASHeader.Cannot_find_WAS_version_information;_this_process_may_not_be_a_WAS_server,_or_we_do_not_recognize_its_version",e,out);
		}
		try {
			out.printField("WebSphere version", wasVersion.getWASVersionString());
		} catch(DTFJException e) {
			logExceptionMessage("WebSphere version",e,out);
		}
		try {
			out.printField("Process ID",getContext().getCurrentProcess().getID());
		} catch(DTFJException e) {
			logExceptionMessage("Process ID",e,out);
		}
		try {
			out.printField("Host name",getContext().getCurrentImage().getHostName());
		} catch(DTFJException e) {
			logExceptionMessage("Host name",e,out);
		}
		try {
			// The creation time is passed to java.util.Date as a millisecond count, and the
			// printed text is that Date's default toString form.
			long creationTime = getContext().getCurrentImage().getCreationTime();
			out.printField("Dump creation time",(new Date(creationTime)).toString());
		} catch(DTFJException e) {
			logExceptionMessage("Dump creation time",e,out);
		}
		// Collects the ServerImpl instances in the dump; each printValueAtPath call with
		// INDEX_SINGLETON reads one named field from the server object.
		ObjectWrapperCollection svr = ObjectWrapperCollection.getObjectInstances(getContext(),"com/ibm/ws/runtime/component/ServerImpl");
		svr.printValueAtPath(out,"Server name","name",ObjectWrapperCollection.INDEX_SINGLETON);
		svr.printValueAtPath(out,"Cell name","cellName",ObjectWrapperCollection.INDEX_SINGLETON);
		svr.printValueAtPath(out,"Node name","nodeName",ObjectWrapperCollection.INDEX_SINGLETON);
		svr.printValueAtPath(out,"Cluster name","clusterName",ObjectWrapperCollection.INDEX_SINGLETON);
		// The operating system and its sub-type are printed inside a columns section, which the
		// endSection call after them must close before the Java version is printed.
		out.startFormatSection("FORMAT_COLUMNS","1 1");
		try {
			out.printField("Host Operating System",getContext().getCurrentImage().getSystemType());
		} catch(DTFJException ex) {
			logExceptionMessage("Host Operating System",ex,out);
		}
		try {
			String sysSubType = getContext().getCurrentImage().getSystemSubType();
			// getSystemSubType can return null without throwing, so that case is logged as an
			// UnexpectedNullException under "Version" instead of printing a null value.
			if(sysSubType == null) {
				logExceptionMessage("Version",new UnexpectedNullException(),out);
			} else {
				out.printField("Version",sysSubType);
			}
		} catch(DTFJException ex) {
			logExceptionMessage("Version",ex,out);
		}
		out.endSection();
		try {
			out.printField("Java version", OneJavaRuntime.getInstance(getContext(),getContext().getCurrentJavaRuntime()).getFormattedVersionString());
		} catch(DTFJException ex) {
			logExceptionMessage("Java version",ex,out);
		}
		// JVM arguments are looked up by their full "-D" option name, while the printed labels
		// leave that prefix off.
		AllJVMInitArgs allJVMInitArgs = AllJVMInitArgs.getInstance(getContext(),getContext().getCurrentJavaRuntime());
		try {
			out.printField("was.install.root",allJVMInitArgs.getArgByName("-Dwas.install.root"));
		} catch(DTFJException ex) {
			logExceptionMessage("was.install.root",ex,out);
		}
		try {
			out.printField("user.install.root",allJVMInitArgs.getArgByName("-Duser.install.root"));
		} catch(DTFJException ex) {
			logExceptionMessage("user.install.root",ex,out);
		}
		return out;
	}
}
