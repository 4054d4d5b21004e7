/*
 * Builds a reduced version of the shared dump report by switching report sections on or off
 * through keyed options, then delegating to the superclass report. Each option key is a class name
 * plus a suffix, set to enabled or disabled. Thread stacks, libraries, heap sections and JVM init
 * arguments are kept. Environment variables, memory regions, class loaders, monitors, compiled
 * methods, registers and heap objects are left out. produceReport must push the options before the
 * superclass call and pop them afterwards.
 */
package com.ibm.dtfj.analyzer.jvm;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IReportOptions;
import com.ibm.dtfj.analyzer.helpers.AllImageThreads;
import com.ibm.dtfj.analyzer.helpers.OneImageModule;
import com.ibm.dtfj.analyzer.helpers.OneImageThread;
import com.ibm.dtfj.analyzer.helpers.OneJavaHeap;
import com.ibm.dtfj.analyzer.helpers.OneJavaThread;
import com.ibm.dtfj.analyzer.util.LongTextFormatter;

/**
 * Creates a report similar to that of DefaultDumpReport but runs faster by only
 * performing lightweight operations.
 */
public class DumpReport_Fast extends DefaultDumpReport_Common {

	public String getShortDescription() {
		return( getString("DefaultDumpReport_Fast.ShortDescription")); //$NON-NLS-1$
	}
	public boolean isPrimaryAnalyzer() {
		return true;
	}

	/**
	 * Builds the help text from a heading, a version line and four listed items. Strings already
	 * translated through getString go to addTranslatedParagraph, while addParagraph receives the
	 * resource keys themselves. The heading lines pass 0 as the second argument and the four
	 * listed items pass 8.
	 */
	public String getLongDescription() {
		LongTextFormatter txt = new LongTextFormatter(this);
		txt.addTranslatedParagraph( getShortDescription(), 0);
		txt.addTranslatedParagraph(getString("DefaultDumpReport_Fast.LongDesc_Base_version") + getVersion(),0); //$NON-NLS-1$
		
		txt.addParagraph("DefaultDumpReport_Fast.LongDesc_Line1", 0); //$NON-NLS-1$
		
		txt.addParagraph( "DefaultDumpReport_Fast.LongDesc_JVM_initialization_arguments", 8); //$NON-NLS-1$
		txt.addParagraph( "DefaultDumpReport_Fast.LongDesc_list_of_threads_and_thread_stacks", 8); //$NON-NLS-1$
		txt.addParagraph( "DefaultDumpReport_Fast.LongDesc_basic_information_about_loaded_libraries", 8); //$NON-NLS-1$
		txt.addParagraph( "DefaultDumpReport_Fast.LongDesc_basic_information_about_the_Java_heaps", 8); //$NON-NLS-1$
		
		return txt.toString();
	}
	

	public IAnalysisReport produceReport() {

		// The keys set below are built from each helper's fully qualified class name, so renaming
		// or moving one of those classes changes the key written here.
		IReportOptions options = allocateReportOptions();

		String baseClass = DefaultDumpReport_Common.class.getName();
		
		options.setOption(baseClass + ".JavaVMInitArgs=enabled"); //$NON-NLS-1$
		options.setOption(baseClass + ".EnvironmentVariables=disabled"); //$NON-NLS-1$
		options.setOption(baseClass + ".Libraries=enabled"); //$NON-NLS-1$
		options.setOption(OneImageModule.class.getName() + ".properties=disabled"); //$NON-NLS-1$
		options.setOption(OneImageModule.class.getName() + ".sections=disabled"); //$NON-NLS-1$
		options.setOption(baseClass + ".MemoryRegions=disabled"); //$NON-NLS-1$
		
		options.setOption(baseClass + ".Threads=enabled"); //$NON-NLS-1$
		options.setOption(OneJavaThread.class.getName() + ".basic=enabled"); //$NON-NLS-1$
		options.setOption(OneJavaThread.class.getName() + ".object=disabled"); //$NON-NLS-1$
		options.setOption(OneJavaThread.class.getName() + ".monitor=disabled"); //$NON-NLS-1$
		options.setOption(OneJavaThread.class.getName() + ".stack.area=enabled"); //$NON-NLS-1$
		options.setOption(OneJavaThread.class.getName() + ".stack.frames=enabled"); //$NON-NLS-1$
		options.setOption(OneJavaThread.class.getName() + ".native=enabled"); //$NON-NLS-1$
		options.setOption(OneJavaThread.class.getName() + ".extensions=enabled"); //$NON-NLS-1$
		
		// The WAS thread wrapper is named by a string literal rather than a class reference, so
		// this key does not depend on an import and keeps its value if that class moves.
		options.setOption("com.ibm.dtfj.analyzer.was.wrappers.OneWASThread=enabled"); //$NON-NLS-1$
		
		options.setOption("com.ibm.dtfj.analyzer.was.wrappers.OneWASThread.special.was5threadid=enabled"); //$NON-NLS-1$
		
		options.setOption(AllImageThreads.class.getName() + "=enabled"); //$NON-NLS-1$
		// in the AllImageThreads class we deal with associated and unassociated
		// native threads. Only unassociated native threads are enabled here.
		options.setOption(AllImageThreads.class.getName() + ".associated=disabled"); //$NON-NLS-1$
		options.setOption(AllImageThreads.class.getName() + ".unassociated=enabled"); //$NON-NLS-1$
		
		options.setOption(OneImageThread.class.getName() + ".basic=enabled"); //$NON-NLS-1$
		options.setOption(OneImageThread.class.getName() + ".stack.area=enabled"); //$NON-NLS-1$
		options.setOption(OneImageThread.class.getName() + ".stack.frames=enabled"); //$NON-NLS-1$
		options.setOption(OneImageThread.class.getName() + ".registers=disabled"); //$NON-NLS-1$
		
		options.setOption(baseClass + ".Classloaders=disabled"); //$NON-NLS-1$
		options.setOption(baseClass + ".Monitors=disabled"); //$NON-NLS-1$
		options.setOption(baseClass + ".CompiledMethods=disabled"); //$NON-NLS-1$
		// Heaps are listed by section only; per-object heap output stays disabled for this report.
		options.setOption(baseClass + ".Heaps=enabled"); //$NON-NLS-1$
		options.setOption(OneJavaHeap.class.getName() + ".sections=enabled"); //$NON-NLS-1$
		options.setOption(OneJavaHeap.class.getName() + ".objects=disabled"); //$NON-NLS-1$
		
		try {
			// pop sits in the finally block so the options pushed here are removed even when the
			// superclass report throws; a successful report is returned unchanged.
			options.push();
			IAnalysisReport report = super.produceReport(); 
			return report;
		} finally {
			options.pop();
		}
	}

}
