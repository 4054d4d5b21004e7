/*
 * Builds the primary report for a WebSphere Application Server dump, framing summary and detail
 * sections around output from other analyzers. produceReport drives the run: it initializes the
 * shared ObjectFinder, writes header and version output, reads the platform version into
 * wasVersion, then calls printSummary and printDetails in that order. printSummary loads the
 * runtime, thread pool and system management analyzers into fields that printDetails reuses, so
 * those two calls depend on that order. Small inner classes count heap objects per interface
 * through objectFinder, and each subsection wraps its work in its own try/catch so a failing part
 * is logged and the rest still prints.
 */
package com.ibm.dtfj.analyzer.was;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.helpers.AllJVMInitArgs;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectFinder;
import com.ibm.dtfj.analyzer.util.InitializationHelper;
import com.ibm.dtfj.analyzer.was.base.WASAnalyzerBase;
import com.ibm.dtfj.image.DTFJException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WASBasicInfo extends WASAnalyzerBase {
	
	public String getVersion() { return "1.0.0.20120327"; }

	public String getShortDescription() {
		return getString("WASBasicInfo.ShortDescription");
	}

	public boolean isPrimaryAnalyzer() {
		return true;
	}

	/**
	 * Extends the inherited category list with the localized "Start Here" entry.
	 */
	public String[] getCategories() {
		String[] categories = super.getCategories();
		// Arrays.asList gives a fixed-size list, so it is copied into an ArrayList before adding;
		// toArray with a zero-length array then returns a new String[] of the right length.
		List catlist = new ArrayList(Arrays.asList(categories));
		catlist.add(getString("Start Here"));
		return (String[]) catlist.toArray(new String[0]);
	}


	/**
	 * Set by initializationHelper, not by the constructor; the inner counting classes read it, so
	 * they only work after checkInitialization has succeeded.
	 */
	private ObjectFinder objectFinder = null;
	
	private InitializationHelper initializationHelper = new InitializationHelper(this) {
		public void initialize() throws DTFJException {
			// WASBasicInfo.this is needed because this runs inside an anonymous
			// InitializationHelper subclass, whose own this is not the analyzer.
			objectFinder = ObjectFinder.getInstance(WASBasicInfo.this.getContext(), WASBasicInfo.this.getContext().getCurrentJavaRuntime());
		}
	};

	/**
	 * Filled in by printSummary and read again by printDetails, so the detail sections reuse the
	 * same loaded analyzers; each stays null if printSummary was not called or its load failed.
	 */
	private WASRuntimeBasic wasRuntimeBasic = null;
	private WASThreadPoolsBasic wasThreadPoolsBasic = null;
	private WASSystemManagementBasic wasSystemManagementBasic = null;

	/**
	 * The WAS platform, set in produceReport. Headings in printSummary only point to the
	 * specialized analyzers when this starts with "7.0" or "8.0".
	 */
	String wasVersion = "UNKNOWN";

	public WASBasicInfo() {
		super();
	}


	/**
	 * Each subsection loads or creates its analyzer inside its own try, so an exception is logged
	 * into that section and the next section still prints.
	 */
	public void printSummary(IAnalysisReport out) {
		out.startSection("Deployed applications and modules (see section below for more details)", "TAG_STANDOUT");
		try {
			wasRuntimeBasic = (WASRuntimeBasic) getContext().loadAnalyzer(WASRuntimeBasic.class.getName());
			wasRuntimeBasic.printSummary(out);
		} catch (Exception e) {
			logExceptionMessage("WASBasicInfo.Error_generating_WASRuntimeBasic_summary", e, out);
		}
		// endSection sits after the catch, so the section opened above is closed on both the
		// normal and the failing path.
		out.endSection();
		
		out.startSection("Threads and thread pools (see section below for more details)", "TAG_STANDOUT");
		try {
			wasThreadPoolsBasic = (WASThreadPoolsBasic) getContext().loadAnalyzer(WASThreadPoolsBasic.class.getName());
			wasThreadPoolsBasic.printSummary(out);
		} catch (Exception e) {
			logExceptionMessage("WASBasicInfo.Error_generating_WASThreadPoolsBasic_summary", e, out);
		}
		out.endSection();
		
		// With wasVersion "7.0.0.x", for example, the heading points to the specialized analyzer;
		// a value left at "UNKNOWN" gets the plain heading.
		if (wasVersion.startsWith("7.0") || wasVersion.startsWith("8.0")) {
			out.startSection("Security subsystem (use the specialized WASSecurity analyzer for more details)", "TAG_STANDOUT");
		} else {
			out.startSection("Security subsystem", "TAG_STANDOUT");
		}
		try {
			// Kept in a local, unlike the runtime and thread pool analyzers, because printDetails
			// has no security section.
			WASSecurityBasic wasSecurityBasic = (WASSecurityBasic) getContext().loadAnalyzer(WASSecurityBasic.class.getName());
			wasSecurityBasic.printSummary(out);
		} catch (Exception e) {
			logExceptionMessage("WASBasicInfo.Error_generating_WASSecurityBasic_summary", e, out);
		}
		out.endSection();
		
		out.startSection("Web container", "TAG_STANDOUT");
		try {
			WASWebContainerBasic wasWebContainerBasic = (WASWebContainerBasic) getContext().loadAnalyzer(WASWebContainerBasic.class.getName());
			wasWebContainerBasic.printSummary(out);
		} catch (Exception e) {
			logExceptionMessage("WASBasicInfo.Error_generating_WASWebContainerBasic_summary", e, out);
		}
		out.endSection();
		
		out.startSection("EJB container", "TAG_STANDOUT");
		try {
			WASEJBContainerBasic wasEJBContainerBasic = (WASEJBContainerBasic) getContext().loadAnalyzer(WASEJBContainerBasic.class.getName());
			wasEJBContainerBasic.printSummary(out);
		} catch (Exception e) {
			logExceptionMessage("WASBasicInfo.Error_generating_WASEJBContainerBasic_summary", e, out);
		}
		out.endSection();

		out.startSection("Transaction subsystem", "TAG_STANDOUT");
		try {
			// The inner classes read objectFinder, so if initialization never set it the resulting
			// NullPointerException is caught here and logged like any other failure.
			new WASTransactionBasic().printSummary(out);
		} catch (Exception e) {
			logExceptionMessage("WASBasicInfo.Error_generating_WASTransactionBasic_summary", e, out);
		}
		out.endSection();
		
		out.startSection("Connection management subsystem", "TAG_STANDOUT");
		try {
			new WASConnectionBasic().printSummary(out);
		} catch (Exception e) {
			logExceptionMessage("WASBasicInfo.Error_generating_WASConnectionBasic_summary", e, out);
		}
		out.endSection();

		out.startSection("Database access subsystem (JDBC)", "TAG_STANDOUT");
		try {
			new WASJDBCBasic().printSummary(out);
		} catch (Exception e) {
			logExceptionMessage("WASBasicInfo.Error_generating_WASJDBCBasic_summary", e, out);
		}
		out.endSection();
		
		out.startSection("Messaging subsystem (JMS)", "TAG_STANDOUT");
		try {
			new WASJMSBasic().printSummary(out);
		} catch (Exception e) {
			logExceptionMessage("WASBasicInfo.Error_generating_WASJMSBasic_summary", e, out);
		}
		out.endSection();
		
		// Same version test as the security heading: only platforms starting with "7.0" or "8.0"
		// get the pointer to the specialized web services analyzer.
		if (wasVersion.startsWith("7.0") || wasVersion.startsWith("8.0")) {
			out.startSection("Axis2 web services subsystem (use the specialized WASWebServices analyzer for more details)", "TAG_STANDOUT");
		} else {
			out.startSection("Axis2 web services subsystem", "TAG_STANDOUT");
		}
		try {
			WASWebServicesBasic wasWebServicesBasic = (WASWebServicesBasic) getContext().loadAnalyzer(WASWebServicesBasic.class.getName());
			wasWebServicesBasic.printSummary(out);
		} catch (Exception e) {
			logExceptionMessage("WASBasicInfo.Error_generating_WASWebServicesBasic_summary", e, out);
		}
		out.endSection();
		
		if (wasVersion.startsWith("7.0") || wasVersion.startsWith("8.0")) {
			out.startSection("System Management subsystem (see section below or use the specialized WASSystemManagement analyzer for more details)", "TAG_STANDOUT");
		} else {
			out.startSection("System Management subsystem (see section below for more details)", "TAG_STANDOUT");
		}
		try {
			// Stored in the field rather than a local because printDetails prints this analyzer's
			// details as well.
			wasSystemManagementBasic = (WASSystemManagementBasic) getContext().loadAnalyzer(WASSystemManagementBasic.class.getName());
			wasSystemManagementBasic.printSummary(out);
		} catch (Exception e) {
			logExceptionMessage("WASBasicInfo.Error_generating_WASSystemManagementBasic_summary", e, out);
		}
		out.endSection();
		
		// push tracing info all the way to end of summary
		out.startSection("Tracing subsystem", "TAG_STANDOUT");
		try {
			// printExtendedHeader loads this analyzer again through loadAnalyzer for the trace
			// specification, rather than reusing this local.
			WASTraceBasic wasTraceBasic = (WASTraceBasic) getContext().loadAnalyzer(WASTraceBasic.class.getName());
			wasTraceBasic.printSummary(out);
		} catch (Exception e) {
			logExceptionMessage("WASBasicInfo.Error_generating_WASTraceBasic_summary", e, out);
		}
		out.endSection();
	}

	/**
	 * Must follow printSummary: three of the four sections call analyzers stored by it. If one of
	 * those fields is still null, the NullPointerException lands in that section's catch and is
	 * logged, and the later sections still print.
	 */
	public void printDetails(IAnalysisReport out) {
		
		try {
			out.startSection("Extended header information", "TAG_MAJORHEADING");
			printExtendedHeader(out);
		} catch (Exception e) {
			logExceptionMessage("WASBasicInfo.Error_generating_ExtendedHeader_details", e, out);
		}
		out.endSection();
		
		try {
			out.startSection("Deployed applications and modules details", "TAG_MAJORHEADING");
			wasRuntimeBasic.printDetails(out);
		} catch (Exception e) {
			logExceptionMessage("WASBasicInfo.Error_generating_WASRuntimeBasic_details", e, out);
		}
		out.endSection();

		try {
			out.startSection("System Management subsystem details", "TAG_MAJORHEADING");
			wasSystemManagementBasic.printDetails(out);
		} catch (Exception e) {
			logExceptionMessage("WASBasicInfo.Error_generating_WASSystemManagementBasic_details", e, out);
		}
		out.endSection();

		try {
			out.startSection("Threads and thread pools details", "TAG_MAJORHEADING");
			wasThreadPoolsBasic.printDetails(out);
		} catch (Exception e) {
			logExceptionMessage("WASBasicInfo.Error_generating_WASThreadPoolsBasic_details", e, out);
		}
		out.endSection();
	}

	public IAnalysisReport produceReport() {
		IAnalysisReport out = allocateReport(null);
		printReportInfoHeader(out);		

		/********************************************************
		 * Check for BasicInfo initialization
		 ********************************************************/
		
		try {
			// If initialization throws, the report holds only the info header and the logged
			// error, and the version, summary and detail output below is skipped.
			initializationHelper.checkInitialization();
		} catch (DTFJException e) {
			logExceptionMessage("WASBasicInfo.Cannot_initialize_the_WASBasicInfo_analyzer", e, out);
			return out;
		}
		 
		printEmbeddedReport(out, "WAS Header information", WASHeader.class.getName(), getContext().getCurrentJavaRuntime(), "TAG_MAJORHEADING");
		 		
		/********************************************************
		 * Check for compatible WAS version -- version info written to out
		 ********************************************************/
       
		WASVersion wasVersionAnalyzer = WASVersion.getInstance(getContext(), getContext().getCurrentJavaRuntime());
		// The accepted prefixes are "5.", "6.", "7.0" and "8."; the result is written to out, its
		// return value is not used, and the run continues either way.
		wasVersionAnalyzer.checkCompatibleVersion(out, "WASBasicInfo", new String[] { "5.", "6.", "7.0", "8." }, false);
		try {
			// On failure wasVersion keeps its earlier value, "UNKNOWN" if it was never set.
			wasVersion = wasVersionAnalyzer.getWASPlatform();
		} catch (DTFJException e) {
			// no recognized version: the headings stay general
		}

		/********************************************************
		 * SUMMARY SECTION
		 ********************************************************/

		int summaryDepth = out.startSection("Summary Information", "TAG_MAJORHEADING");
		
		// printSummary runs first because it stores the analyzers that printDetails reads.
		printSummary(out);

		// summaryDepth, the value startSection returned, is handed back so endSection closes the
		// summary section it opened.
		out.endSection(summaryDepth);  // summary information

		/********************************************************
		 * DETAILS SECTION
		 ********************************************************/

		int detailsDepth = out.startSection("Selected detail information", "TAG_MAJORHEADING");

		printDetails(out);
		
		out.endSection(detailsDepth);  // selected detail information

		return out;
	}

	
	/**
	 * Each JVM argument is read in its own try, so one lookup failure is logged against its field
	 * name and the remaining fields still print; names are passed with their -D prefix.
	 */
	private void printExtendedHeader(IAnalysisReport out) {
		/********************************************************
		 * Some selected information from extended header
		 ********************************************************/

		AllJVMInitArgs allJVMInitArgs = AllJVMInitArgs.getInstance(getContext(), getContext().getCurrentJavaRuntime());

		try {
			out.printField("java.home", allJVMInitArgs.getArgByName("-Djava.home")); 
		} catch (DTFJException ex) {
			logExceptionMessage("java.home", ex, out);
		}
		try {
			out.printField("ws.ext.dirs", allJVMInitArgs.getArgByName("-Dws.ext.dirs")); 
		} catch (DTFJException ex) {
			logExceptionMessage("ws.ext.dirs", ex, out);
		}
		try {
			out.printField("java.class.path", allJVMInitArgs.getArgByName("-Djava.class.path")); 
		} catch (DTFJException ex) {
			logExceptionMessage("java.class.path", ex, out);
		}
		try {
			out.printField("java.library.path", allJVMInitArgs.getArgByName("-Djava.library.path")); 
		} catch (DTFJException ex) {
			logExceptionMessage("java.library.path", ex, out);
		}

		try {
			// Loaded here independently of printSummary, so this field does not depend on the
			// summary having run first.
			WASTraceBasic wasTraceBasic = (WASTraceBasic) getContext().loadAnalyzer(WASTraceBasic.class.getName());
			out.printField("Current trace specification", wasTraceBasic.getTraceSpecification()); 
		} catch (Exception e) {
			logExceptionMessage("Current trace specification", e, out);
		}
	}

	/**
	 * Counts heap objects for three JMS interfaces through objectFinder; each count includes
	 * subclasses, and class names are given in slash-separated form.
	 */
	private class WASJMSBasic {
		void printSummary(IAnalysisReport out) {
			// class lookup
			objectFinder.printObjectCountIncludingSubclasses(out, "Number of JMS destinations (queues, topics)", "javax/jms/Destination");
			objectFinder.printObjectCountIncludingSubclasses(out, "Number of JMS connections", "javax/jms/Connection");
			objectFinder.printObjectCountIncludingSubclasses(out, "Number of JMS messages", "javax/jms/Message");
		}
	}

	/**
	 * Counts objects implementing javax/transaction/Transaction, subclasses included.
	 */
	private class WASTransactionBasic {
		void printSummary(IAnalysisReport out) {
			// class lookup
			objectFinder.printObjectCountIncludingSubclasses(out, "Number of global transactions", "javax/transaction/Transaction");
		}
	}

	/**
	 * Counts JCA resource adapters, managed connections and connection handles; the handle count
	 * uses the javax/resource/cci/Connection interface.
	 */
	private class WASConnectionBasic {
		void printSummary(IAnalysisReport out) {
			// class lookup
			objectFinder.printObjectCountIncludingSubclasses(out, "Number of JCA resource adapters", "javax/resource/spi/ResourceAdapter");
			objectFinder.printObjectCountIncludingSubclasses(out, "Number of JCA managed connections", "javax/resource/spi/ManagedConnection");
			objectFinder.printObjectCountIncludingSubclasses(out, "Number of JCA connection handles", "javax/resource/cci/Connection");
		}
	}

	/**
	 * Counts JDBC objects in two groups: the pool-side types DataSource, DriverManager, Driver and
	 * PooledConnection, then the handle-side types Connection, PreparedStatement and ResultSet.
	 */
	private class WASJDBCBasic {
		void printSummary(IAnalysisReport out) {
			// class lookup
			objectFinder.printObjectCountIncludingSubclasses(out, "Number of JDBC DataSources", "javax/sql/DataSource");
			objectFinder.printObjectCountIncludingSubclasses(out, "Number of JDBC DriverManagers", "java/sql/DriverManager");
			objectFinder.printObjectCountIncludingSubclasses(out, "Number of JDBC drivers", "java/sql/Driver");
			objectFinder.printObjectCountIncludingSubclasses(out, "Number of JDBC pooled connections", "javax/sql/PooledConnection");

			objectFinder.printObjectCountIncludingSubclasses(out, "Number of JDBC connection handles", "java/sql/Connection");
			objectFinder.printObjectCountIncludingSubclasses(out, "Number of JDBC prepared statements", "java/sql/PreparedStatement");
			objectFinder.printObjectCountIncludingSubclasses(out, "Number of JDBC result sets", "java/sql/ResultSet");
		}
	}

}
