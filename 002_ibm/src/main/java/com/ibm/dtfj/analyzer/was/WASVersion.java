/*
 * Reads the application server's version from a Java dump and passes it on to other analyzers.
 * Detection rests on whether any class definition for com/ibm/ejs/ras/RasHelper is present. The
 * version string is that class's svVersion value, and a regex cuts a platform token out of it and
 * caches it. Two InitializationHelper objects fetch these values on demand, and the version lookup
 * forces the class lookup first. The same values feed the printed report, the context attributes
 * that mark the runtime and its platform tag, and a prefix check that other analyzers call to test
 * compatibility.
 */
package com.ibm.dtfj.analyzer.was;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.ext.IMessageLogger;
import com.ibm.dtfj.analyzer.ext.IReportOptions;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapperCollection;
import com.ibm.dtfj.analyzer.util.AnalyzerContextAttributes;
import com.ibm.dtfj.analyzer.util.AnalyzerException;
import com.ibm.dtfj.analyzer.util.InitializationHelper;
import com.ibm.dtfj.analyzer.was.base.WASAnalyzerBase;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaRuntime;

import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Determine the WAS version associated with this dump,
 * and provide WAS version information to other analyzers.
 */
public class WASVersion extends WASAnalyzerBase {
	/**
	 * {@inheritDoc}
	 */
	public String getVersion() { return "1.0.0." + "20120327"; }

	/**
	 * {@inheritDoc}
	 */
	public String getShortDescription() { return getString("WASVersion.ShortDescription"); }
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isPrimaryAnalyzer() { return true; }

	/**
	 * Asks the base class for the analyzer registered under this class's name for the given
	 * runtime, then casts the result. The cast relies on that lookup handing back a WASVersion for
	 * this name.
	 */
	public static WASVersion getInstance(IAnalyzerContext context, JavaRuntime parent) {
		return (WASVersion)getInstance(context, WASVersion.class.getName(), parent);
	}

	/**
	 * Declared before the static block at the end of the class. Static initializers run in textual
	 * order, so the object is already allocated when that block declares the summary and details
	 * options on it.
	 */
	private static IReportOptions localOptions = allocateReportOptions();

	// The following fields provide lazy access to version information.

	private ObjectWrapperCollection rasHelpers = null;
	/**
	 * Holds the raw version string read from the dump. It stays null until
	 * versionStringInitializer succeeds.
	 */
	private String versionString = null;

	/**
	 * Collects the RasHelper class definitions in the current context. isWAS reads an empty
	 * collection as a negative answer.
	 */
	private InitializationHelper rasHelpersInitializer = new InitializationHelper(this) {
		public void initialize() throws DTFJException {
			rasHelpers = ObjectWrapperCollection.getClassDefinitions(getContext(), "com/ibm/ejs/ras/RasHelper");
		}
	};

	private InitializationHelper versionStringInitializer = new InitializationHelper(this) {
		public void initialize() throws DTFJException {
			// The class lookup has to run first, because rasHelpers is null until it does.
			rasHelpersInitializer.checkInitialization();
			ObjectWrapper nav = rasHelpers.getValueAtPath("svVersion", ObjectWrapperCollection.INDEX_SINGLETON);
			// A null wrapper means the value was not found. Throwing here leaves versionString
			// null and hands the failure to callers of getWASVersionString and getWASPlatform.
			if (nav!=null) {
				versionString = nav.getStringValue();
			} else {
				throw new AnalyzerException("RasHelper.svVersion==null");
			}
		}
	};

	/**
	 * Check to see whether the initialized Java dump is part of a WAS Runtime.
	 * @return true if this looks like a WAS Runtime, false otherwise
	 */
	public boolean isWAS() {
		// A lookup failure is swallowed here, so the answer depends only on what rasHelpers holds
		// afterwards.
		try {
			rasHelpersInitializer.checkInitialization();
		} catch (DTFJException e) {
			// ignored
		}
		// A single class definition is enough for a positive answer.
		if (rasHelpers.size()!=0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Get the WAS version string for this dump, prefixed with "WebSphere ".
	 * @return the version string
	 */
	public String getWASVersionString() throws DTFJException {
		// If the version lookup throws, no prefixed string is built and the exception reaches the
		// caller.
		versionStringInitializer.checkInitialization();
		return "WebSphere " + versionString;
	}

	/**
	 * Get just the platform string out of the full version string.
	 * E.g. it may return just "5.1".
	 * @return the platform string
	 */
	public String getWASPlatform() throws DTFJException {
		versionStringInitializer.checkInitialization();
		// The parsed token is cached in platformString. A failed parse throws and leaves the field
		// null, so the next call parses again.
		if (platformString==null) {
			Pattern p = Pattern.compile(".*?Platform\\s+(\\S+).*");
			Matcher m = p.matcher(versionString);
			if (m.matches()) {
				platformString = m.group(1);
			} else {
				throw new AnalyzerException("WASVersion.WASInfo.getWASPlatform()_could_not_find_a_valid_platform_in_version_string_{0}", new Object[] {versionString});
			}
		}
		return platformString;
	}
	
	/**
	 * Cache for getWASPlatform, filled only by a successful parse.
	 */
	private String platformString = null;

	// These are the context attributes set by setContextAttributes() which indicate that
	// a runtime is WebSphere
	
	private static final int WAS_GENERIC_ATTRIBUTE  = 1001;
	/**
	 * Keys for the context attributes. 1001 marks the runtime as the server at all, and 1000 holds
	 * the per-platform tag.
	 */
	private static final int WAS_PLATFORM_ATTRIBUTE = 1000;
	
	/**
	 * Tries two class names in order and takes all instances of the first one that has any class
	 * definition. If neither is defined, coll stays null and the section shows only the no-records
	 * line. Each instance gets its own secondary report with its identity plus name and version,
	 * and that report is then embedded in this section.
	 */
	private void printPlatforms(IAnalysisReport out) {
		out.startSection("Platform information records", "TAG_STANDOUT");
		ObjectWrapperCollection coll = null;
		// Class definitions are checked before instances so that the second layout is tried only
		// when the first class is absent, not when it merely has no live objects.
		if (ObjectWrapperCollection.getClassDefinitions(getContext(), "com/ibm/websphere/product/xml/product/websphere").size()>0) {
			coll = ObjectWrapperCollection.getObjectInstances(getContext(), "com/ibm/websphere/product/xml/product/websphere");
		} else if (ObjectWrapperCollection.getClassDefinitions(getContext(), "com/ibm/websphere/product/xml/websphere/websphere").size()>0) {
			coll = ObjectWrapperCollection.getObjectInstances(getContext(), "com/ibm/websphere/product/xml/websphere/websphere");
		}
		int count = (coll==null) ? 0 : coll.size();
		if (count==0) {
			out.printLiteral("(no records found)");
		}
		for (int i=0; i<count; i++) {
			// A failure on one record is logged into the report and the loop moves on, so one
			// unreadable object does not drop the others.
			try {
				ObjectWrapper obj = coll.getObjectWrapper(i);
				IAnalysisReport out2 = allocateSecondaryReport("platform",null);

				out2.startIdentitySection();
				out2.printIdent(obj.getJavaObjectValue());
				out2.endSection();

				obj.printValueAtPath(out2, "Name", "name");
				obj.printValueAtPath(out2, "Version", "version");

				out.printReport("Platform record",out2);
			} catch (DTFJException e) {
				logExceptionMessage("Platform record", e, out);
			}
		}
		out.endSection();
	}

	/**
	 * Works like printPlatforms but has a single class name and no fallback. The build fields use
	 * slash-separated paths, which name values reached through buildInfo.
	 */
	private void printProducts(IAnalysisReport out) {
		out.startSection("Product information records", "TAG_STANDOUT");
		ObjectWrapperCollection coll = null;
		if (ObjectWrapperCollection.getClassDefinitions(getContext(), "com/ibm/websphere/product/xml/product/product").size()>0) {
			coll = ObjectWrapperCollection.getObjectInstances(getContext(), "com/ibm/websphere/product/xml/product/product");
		}
		int count = (coll==null) ? 0 : coll.size();
		if (count==0) {
			out.printLiteral("(no records found)");
		}
		for (int i=0; i<count; i++) {
			try {
				ObjectWrapper obj = coll.getObjectWrapper(i);
				IAnalysisReport out2 = allocateSecondaryReport("product",null);

				out2.startIdentitySection();
				out2.printIdent(obj.getJavaObjectValue());
				out2.endSection();

				obj.printValueAtPath(out2, "ID", "id");
				obj.printValueAtPath(out2, "Name", "name");
				obj.printValueAtPath(out2, "Version", "version");
				obj.printValueAtPath(out2, "Build date", "buildInfo/date");
				obj.printValueAtPath(out2, "Build level", "buildInfo/level");
				
				out.printReport("Product record", out2);
			} catch (DTFJException e) {
				logExceptionMessage("Product record", e, out);
			}
		}
		out.endSection();
	}

	/**
	 * Uses the same two-layout probe as printPlatforms and prints an ID and a name for each
	 * record.
	 */
	private void printExtensions(IAnalysisReport out) {
		out.startSection("Extension information records", "TAG_STANDOUT");
		ObjectWrapperCollection coll = null;
		if (ObjectWrapperCollection.getClassDefinitions(getContext(), "com/ibm/websphere/product/xml/product/extension").size()>0) {
			coll = ObjectWrapperCollection.getObjectInstances(getContext(), "com/ibm/websphere/product/xml/product/extension");
		} else if (ObjectWrapperCollection.getClassDefinitions(getContext(), "com/ibm/websphere/product/xml/extension/extension").size()>0) {
			coll = ObjectWrapperCollection.getObjectInstances(getContext(), "com/ibm/websphere/product/xml/extension/extension");
		}
		int count = (coll==null) ? 0 : coll.size();
		if (count==0) {
			out.printLiteral("(no records found)");
		}
		for (int i=0; i<count; i++) {
			try {
				ObjectWrapper obj = coll.getObjectWrapper(i);
				IAnalysisReport out2 = allocateSecondaryReport("extension",null);

				out2.startIdentitySection();
				out2.printIdent(obj.getJavaObjectValue());
				out2.endSection();

				obj.printValueAtPath(out2, "ID", "id");
				obj.printValueAtPath(out2, "Name", "name");
				
				out.printReport("Extension record", out2);
			} catch (DTFJException e) {
				logExceptionMessage("Extension record", e, out);
			}
		}
		out.endSection();
	}

	/**
	 * Uses the same two-layout probe and prints the id, short description, build date and build
	 * version of each record.
	 */
	private void printEfixes(IAnalysisReport out) {
		out.startSection("Efix information records", "TAG_STANDOUT");
		ObjectWrapperCollection coll = null;
		if (ObjectWrapperCollection.getClassDefinitions(getContext(), "com/ibm/websphere/product/xml/product/efix").size()>0) {
			coll = ObjectWrapperCollection.getObjectInstances(getContext(), "com/ibm/websphere/product/xml/product/efix");
		} else if (ObjectWrapperCollection.getClassDefinitions(getContext(), "com/ibm/websphere/product/xml/efix/efix").size()>0) {
			coll = ObjectWrapperCollection.getObjectInstances(getContext(), "com/ibm/websphere/product/xml/efix/efix");
		}
		int count = (coll==null) ? 0 : coll.size();
		if (count==0) {
			out.printLiteral("(no records found)");
		}
		for (int i=0; i<count; i++) {
			try {
				ObjectWrapper obj = coll.getObjectWrapper(i);
				IAnalysisReport out2 = allocateSecondaryReport("efix",null);

				out2.startIdentitySection();
				out2.printIdent(obj.getJavaObjectValue());
				out2.endSection();

				obj.printValueAtPath(out2, "ID", "id");
				obj.printValueAtPath(out2, "Description", "shortDescription");
				obj.printValueAtPath(out2, "Build date", "buildDate");
				obj.printValueAtPath(out2, "Build version", "buildVersion");

				out.printReport("Efix record", out2);
			} catch (DTFJException e) {
				logExceptionMessage("Efix record", e, out);
			}
		}
		out.endSection();
	}

	/**
	 * Uses the same two-layout probe and prints the name, spec version, build date and build
	 * version of each record.
	 */
	private void printComponents(IAnalysisReport out) {
		out.startSection("Component information records", "TAG_STANDOUT");
		ObjectWrapperCollection coll = null;
		if (ObjectWrapperCollection.getClassDefinitions(getContext(), "com/ibm/websphere/product/xml/product/component").size()>0) {
			coll = ObjectWrapperCollection.getObjectInstances(getContext(), "com/ibm/websphere/product/xml/product/component");
		} else if (ObjectWrapperCollection.getClassDefinitions(getContext(), "com/ibm/websphere/product/xml/component/component").size()>0) {
			coll = ObjectWrapperCollection.getObjectInstances(getContext(), "com/ibm/websphere/product/xml/component/component");
		}
		int count = (coll==null) ? 0 : coll.size();
		if (count==0) {
			out.printLiteral("(no records found)");
		}
		for (int i=0; i<count; i++) {
			try {
				ObjectWrapper obj = coll.getObjectWrapper(i);
				IAnalysisReport out2 = allocateSecondaryReport("component",null);

				out2.startIdentitySection();
				out2.printIdent(obj.getJavaObjectValue());
				out2.endSection();

				obj.printValueAtPath(out2, "Name", "name");
				obj.printValueAtPath(out2, "Spec version", "specVersion");
				obj.printValueAtPath(out2, "Build date", "buildDate");
				obj.printValueAtPath(out2, "Build version", "buildVersion");
				
				out.printReport("Component record", out2);
			} catch (DTFJException e) {
				logExceptionMessage("Component record", e, out);
			}
		}
		out.endSection();
	}
	
	/**
	 * {@inheritDoc} 
	 */
	public IAnalysisReport produceReport() {
		IAnalysisReport out = allocateReport(null);
		// Both options default to enabled, which is the second argument true. Each summary lookup
		// that fails is logged in place, so the remaining fields still print.
		if (localOptions.checkGlobalOption(WASVersion.class.getName() + ".summary", true)) {
			out.printField("Is this a WAS runtime", Boolean.toString(isWAS()));
			try {
				out.printField("WAS version string",getWASVersionString());
			} catch (DTFJException e) {
				logExceptionMessage("WAS version string", e, out);
			}
			try {
				out.printField("WAS platform",getWASPlatform());
			} catch (DTFJException e) {
				logExceptionMessage("WAS platform", e, out);
			}
		}
		// With details disabled, all five record sections are skipped and a minor-level message
		// says they were left out.
		if (localOptions.checkGlobalOption(WASVersion.class.getName() + ".details", true)) {
			printPlatforms(out);
			printProducts(out);
			printExtensions(out);
			printEfixes(out);
			printComponents(out);
		} else {
			logMessage(IAnalyzerContext.LEVEL_DBDA_TOOL_MINOR, "WASVersion.Version_information_records_omitted_at_this_analysis_level_-_re-run_this_report_at_analysis_level_2_or_greater_to_include_this_information", out);
		}
		return out;
	}

	/**
	 * Initialize the context attributes relevant to WebSphere.
	 * This includes characterizing the specific WAS version.
	 * @throws DTFJException
	 */
	public void setContextAttributes() throws DTFJException {

		// The flag is set before any lookup. A call that throws part-way, for example on an
		// unparsable platform, is therefore not retried, and any attribute already set stays.
		if (contextAttributesInitialized) return;
		contextAttributesInitialized = true;

		if (isWAS()) {

			getContext().setContextAttribute(WAS_GENERIC_ATTRIBUTE, "was");
			String platform = getWASPlatform();
			if (platform.equals("5.1")) {
				getContext().setContextAttribute(WAS_PLATFORM_ATTRIBUTE, "was51");
			} else if (platform.equals("6.0")) {
				getContext().setContextAttribute(WAS_PLATFORM_ATTRIBUTE, "was60");
			} else if (platform.equals("6.1")) {
				getContext().setContextAttribute(WAS_PLATFORM_ATTRIBUTE, "was61");
			} else if (platform.startsWith("7.0")) {
				getContext().setContextAttribute(WAS_PLATFORM_ATTRIBUTE, "was70");
			} else if (platform.startsWith("8.0")) {
				getContext().setContextAttribute(WAS_PLATFORM_ATTRIBUTE, "was80");
			}
			
			// Logs every context attribute at CONFIG level once the platform tag is decided.
			getLogger().log(Level.CONFIG, "WASVersion.Initialized_context_attributes_{0}", AnalyzerContextAttributes.asString(getContext().getContextAttributes()));

		}
	}

	private boolean contextAttributesInitialized = false;

	static {
		localOptions.declareOption(WASVersion.class.getName() + ".summary", "enabled", "Include summary information");
		localOptions.declareOption(WASVersion.class.getName() + ".details", "enabled", "Include detailed information about every version record");
	}

	/**
	 * Check whether the WAS platform of this dump starts with one of the given versions,
	 * logging an error (strict) or warning otherwise.
	 * @return true if the platform is compatible, false otherwise
	 */
	public boolean checkCompatibleVersion(IAnalysisReport out, String analyzerName, String [] versions, boolean strict) {
		try {
			String platform = getWASPlatform();
			for (int i=0; i<versions.length; i++) {
				if (platform.startsWith(versions[i])) {
					return true;
				}
			}
			// On a mismatch, strict selects a major-level error and non-strict a minor-level
			// warning. Both name the analyzer and the platform found.
			if (strict) {
				logMessage(IMessageLogger.LEVEL_DBDA_TOOL_MAJOR, "WASVersion.ERROR_Analyzer_{0}_is_not_designed_for_use_with_WAS_version_{1}_found_in_this_dump", new Object[] {analyzerName, platform}, out);
			} else {
				logMessage(IMessageLogger.LEVEL_DBDA_TOOL_MINOR, "WASVersion.WARNING_Analyzer_{0}_is_not_designed_for_use_with_WAS_version_{1}_found_in_this_dump", new Object[] {analyzerName, platform}, out);
			}					
		} catch (DTFJException e) {
			// If the platform cannot be read at all, the same strict flag selects a message saying
			// no version information was found.
			if (strict) {
				logMessage(IMessageLogger.LEVEL_DBDA_TOOL_MAJOR, "WASVersion.ERROR_Cannot_find_WAS_version_information;_this_process_may_not_be_a_WAS_server,_or_we_do_not_recognize_its_version", out);
			} else {
				logMessage(IMessageLogger.LEVEL_DBDA_TOOL_MINOR, "WASVersion.WARNING_Cannot_find_WAS_version_information;_this_process_may_not_be_a_WAS_server,_or_we_do_not_recognize_its_version", out);
			}
		}
		// Reached after either failure path. The closing message says analysis aborts or
		// continues, but this method only logs and returns false, so the caller decides what to
		// do.
		if (strict) {
			logMessage(IMessageLogger.LEVEL_DBDA_DUMP_MAJOR, "WASVersion.ERROR_Aborting_analysis_due_to_incompatible_WAS_version", out);
		} else {
			logMessage(IMessageLogger.LEVEL_DBDA_DUMP_MINOR, "WASVersion.WARNING_Continuing_analysis_despite_possibly_incompatible_WAS_version_-_analysis_results_may_be_unreliable", out);
		}
		return false;
	}

}
