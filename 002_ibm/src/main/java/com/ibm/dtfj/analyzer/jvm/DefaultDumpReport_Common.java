/*
 * Builds a sectioned dump report: an info header and an image/runtime heading always come first,
 * then one embedded sub-report per enabled area, each delegated to a helper analyzer given the
 * current runtime, process or address space. Which areas appear is decided by options declared
 * once in the static block and read back through checkGlobalOption with a default of true.
 * Subclasses choose the content by setting and pushing those options before calling produceReport.
 * The parent stored by setParent decides whether the Java sections can print; if it was never set,
 * theRuntime is null and they are skipped.
 */
package com.ibm.dtfj.analyzer.jvm;

import com.ibm.dtfj.analyzer.base.SimpleAnalyzerBean;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.ext.IReportOptions;
import com.ibm.dtfj.analyzer.helpers.AllCompiledMethods;
import com.ibm.dtfj.analyzer.helpers.AllEnvVars;
import com.ibm.dtfj.analyzer.helpers.AllImageThreads;
import com.ibm.dtfj.analyzer.helpers.AllJVMInitArgs;
import com.ibm.dtfj.analyzer.helpers.AllJavaClassLoaders;
import com.ibm.dtfj.analyzer.helpers.AllJavaHeaps;
import com.ibm.dtfj.analyzer.helpers.AllJavaMonitors;
import com.ibm.dtfj.analyzer.helpers.AllJavaThreads;
import com.ibm.dtfj.analyzer.helpers.AllLibraries;
import com.ibm.dtfj.analyzer.helpers.AllMemorySections;
import com.ibm.dtfj.analyzer.helpers.OneContextHeader;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.runtime.ManagedRuntime;

/**
 * Common superclass for producing consistent runtime headers.
 */

public abstract class DefaultDumpReport_Common extends SimpleAnalyzerBean {
	
	public String getVersion() { return "1.3.0.20070812"; }

	// Static factory method

	public static DefaultDumpReport_Common getInstance(IAnalyzerContext context, com.ibm.dtfj.runtime.ManagedRuntime parent) {
		// Looks the analyzer up through the base factory by this class's full name and the given
		// parent runtime, then casts the result to this type.
		return (DefaultDumpReport_Common) SimpleAnalyzerBean.getInstance(context, DefaultDumpReport_Common.class.getName(), parent);
	}

	// Back links

	private com.ibm.dtfj.runtime.ManagedRuntime theRuntime;

	/**
	 * The cast throws ClassCastException for a non-null parent that is not a ManagedRuntime. It
	 * runs after the base setParent, so the base has already recorded the parent by then.
	 */
	public void setParent(Object parent) {
		super.setParent(parent);
		this.theRuntime= (com.ibm.dtfj.runtime.ManagedRuntime) parent;
	}
	
	// Report options

	private static IReportOptions localOptions= allocateReportOptions();
	
	static {
		// Each option key is this class's full name plus a section suffix, for example
		// "com.ibm.dtfj.analyzer.jvm.DefaultDumpReport_Common.Heaps". Subclasses must set exactly
		// these keys for their settings to reach the checks in produceReport.
		localOptions.declareOption(DefaultDumpReport_Common.class.getName() + ".JavaVMInitArgs", "enabled", "");
		localOptions.declareOption(DefaultDumpReport_Common.class.getName() + ".EnvironmentVariables", "enabled", "");
		localOptions.declareOption(DefaultDumpReport_Common.class.getName() + ".Libraries", "enabled", "");
		localOptions.declareOption(DefaultDumpReport_Common.class.getName() + ".MemoryRegions", "enabled", "");
		localOptions.declareOption(DefaultDumpReport_Common.class.getName() + ".Threads", "enabled", "");
		localOptions.declareOption(DefaultDumpReport_Common.class.getName() + ".Classloaders", "enabled", "");
		localOptions.declareOption(DefaultDumpReport_Common.class.getName() + ".Monitors", "enabled", "");
		localOptions.declareOption(DefaultDumpReport_Common.class.getName() + ".CompiledMethods", "enabled", "");
		localOptions.declareOption(DefaultDumpReport_Common.class.getName() + ".Heaps", "enabled", "");
	}

	/**
	 * The info header and the image/runtime heading are always printed. Every other section is
	 * printed only when its option allows it; the Java sections also need a JavaRuntime parent.
	 */
	public IAnalysisReport produceReport() {
		IAnalysisReport out= allocateReport(null);

		// Get extensions for inclusion

		getReportExtensionHelper().activateExtensionsForAnalyzer("com.ibm.dtfj.analyzer.helpers.OneJavaThread");
		getReportExtensionHelper().activateExtensionsForAnalyzer("com.ibm.dtfj.analyzer.was.wrappers.OneWASThread");
		
		// Produce the output
	
		printReportInfoHeader(out);
	
		// Uses the context's current runtime rather than theRuntime. This heading therefore prints
		// even when the parent is not a JavaRuntime.
		printEmbeddedReport(out, "Image and runtime information", OneContextHeader.class.getName(), getContext().getCurrentRuntime(), "TAG_MAJORHEADING");
	
		JavaRuntime theJavaRuntime= null;
		if (this.theRuntime instanceof JavaRuntime) {
			theJavaRuntime= (JavaRuntime) this.theRuntime;
		}
		else {
			// A runtime that is not Java skips the Java sections. The process-level sections
			// (environment, libraries, memory) are still printed, as they do not use the Java runtime.
			theJavaRuntime= null;
		}
		
		// The null test skips the Java sections for a runtime that is not Java. checkGlobalOption defaults to
		// true, so an option that is not set still prints its section.
		if ((localOptions.checkGlobalOption(DefaultDumpReport_Common.class.getName() + ".JavaVMInitArgs", true)) && (theJavaRuntime != null)) {
			printEmbeddedReport(out, "JVM Initialization Arguments", AllJVMInitArgs.class.getName(), theJavaRuntime, "TAG_MAJORHEADING");
		}
	
		if (localOptions.checkGlobalOption(DefaultDumpReport_Common.class.getName() + ".EnvironmentVariables", true)) {
			printEmbeddedReport(out, "Environment Variables", AllEnvVars.class.getName(), getContext().getCurrentProcess(), "TAG_MAJORHEADING");
		}
	
		if (localOptions.checkGlobalOption(DefaultDumpReport_Common.class.getName() + ".Libraries", true)) {
			printEmbeddedReport(out, "Libraries", AllLibraries.class.getName(), getContext().getCurrentProcess(), "TAG_MAJORHEADING");
		}
	
		if (localOptions.checkGlobalOption(DefaultDumpReport_Common.class.getName() + ".MemoryRegions", true)) {
			// Memory regions come from the current address space, not the process, so this section
			// does not depend on the Java runtime either.
			printEmbeddedReport(out, "Memory Regions", AllMemorySections.class.getName(), getContext().getCurrentAddressSpace(), "TAG_MAJORHEADING");
		}
	
		if ((localOptions.checkGlobalOption(DefaultDumpReport_Common.class.getName() + ".Threads", true)) && (theJavaRuntime != null)) {
			printEmbeddedReport(out, "Java Threads", AllJavaThreads.class.getName(), theJavaRuntime, "TAG_MAJORHEADING");
			// The native thread option is keyed by the AllImageThreads class name with no suffix.
			// It is only consulted inside the Java Threads branch, so native threads never print
			// when threads are disabled or the runtime is not Java.
			if (localOptions.checkGlobalOption(AllImageThreads.class.getName(), true)) {
				printEmbeddedReport(out, "Native Threads (not associated with a Java thread)", AllImageThreads.class.getName(), getContext().getCurrentProcess(), "TAG_MAJORHEADING");
			}
		}
	
		if ((localOptions.checkGlobalOption(DefaultDumpReport_Common.class.getName() + ".Classloaders", true)) && (theJavaRuntime != null)) {
			printEmbeddedReport(out, "Classloaders", AllJavaClassLoaders.class.getName(), theJavaRuntime, "TAG_MAJORHEADING");
		}

		if ((localOptions.checkGlobalOption(DefaultDumpReport_Common.class.getName() + ".Monitors", true)) && (theJavaRuntime != null)) {
			printEmbeddedReport(out, "Monitors and Locks", AllJavaMonitors.class.getName(), theJavaRuntime, "TAG_MAJORHEADING");
		}

		if ((localOptions.checkGlobalOption(DefaultDumpReport_Common.class.getName() + ".CompiledMethods", true)) && (theJavaRuntime != null)) {
			printEmbeddedReport(out, "Compiled Methods", AllCompiledMethods.class.getName(), theJavaRuntime, "TAG_MAJORHEADING");
		}

		if ((localOptions.checkGlobalOption(DefaultDumpReport_Common.class.getName() + ".Heaps", true)) && (theJavaRuntime != null)) {
			printEmbeddedReport(out, "Heaps", AllJavaHeaps.class.getName(), theJavaRuntime, "TAG_MAJORHEADING");
		}
	
		// Sections appear in the fixed order of the checks above, whatever order the options were
		// set in.
		return out;
	}
		
}
