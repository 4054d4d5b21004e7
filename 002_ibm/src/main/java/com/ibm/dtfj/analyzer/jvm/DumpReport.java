/*
 * Produces the standard dump report by building a fixed set of options and delegating to the base
 * produceReport, which reads those options to choose its sections. Compared with
 * DumpReport_Extended, it turns off memory regions, class loaders, compiled methods, thread
 * objects and registers. The options are pushed just before the base call and popped in a finally
 * block, so the pop is paired with the push even if the report throws.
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
 * Produce a standard report of the dump file, with a fixed set
 * of report options.
 */

public class DumpReport extends DefaultDumpReport_Common {

	public boolean isPrimaryAnalyzer() { return true; }
	
	public String[] getCategories() { return new String[] { getClass().getPackage().getName(), getString("Start Here") }; }

	public String getShortDescription() { return getString("DefaultDumpReport_Standard.ShorDesc");}

	/**
	 * addTranslatedParagraph is given text already resolved through getString, while addParagraph
	 * is given resource keys. The version appended is the one inherited from the base class.
	 */
	public String getLongDescription() {
		LongTextFormatter txt=new LongTextFormatter(this);
		txt.addTranslatedParagraph(getShortDescription(), 0);
		txt.addTranslatedParagraph(getString("DefaultDumpReport_Standard.LongDesc_Base_version") + getVersion(), 0);
		txt.addParagraph("DefaultDumpReport_Standard.LongDesc_Line1", 0);
		txt.addParagraph("DefaultDumpReport_Standard.LongDesc_JVM_initialization_arguments", 7);
		txt.addParagraph("DefaultDumpReport_Standard.LongDesc_list_of_threads_and_thread_stacks_with_detailed_information_including", 7);
		txt.addParagraph("DefaultDumpReport_Standard.LongDesc_monitors_held_or_waited_for_by_each_thread", 11);
		txt.addParagraph("DefaultDumpReport_Standard.LongDesc_WAS_thread_IDs_(if_applicable)", 11);
		txt.addParagraph("DefaultDumpReport_Standard.LongDesc_detailed_information_about_loaded_libraries", 7);
		txt.addParagraph("DefaultDumpReport_Standard.LongDesc_basic_information_about_the_Java_heaps", 7);
		txt.addParagraph("DefaultDumpReport_Standard.LongDesc_environment_variables", 7);
		txt.addParagraph("DefaultDumpReport_Standard.LongDesc_list_of_Java_monitors,_cross-referenced_against_the_threads_that_hold_these_monitors", 7);
		
		return txt.toString();
	}
	
	
	public IAnalysisReport produceReport() {
		// A fresh options object is filled on each call, so a previous run's settings do not carry
		// over through this object.
		IReportOptions options= allocateReportOptions();
		String baseClass=DefaultDumpReport_Common.class.getName();
		
		// These keys are the ones declared in the base static block, for example baseClass +
		// ".JavaVMInitArgs". A misspelt suffix would leave that section at its default of enabled.
		options.setOption( baseClass + ".JavaVMInitArgs=enabled");
		options.setOption( baseClass + ".EnvironmentVariables=enabled");
		options.setOption( baseClass + ".Libraries=enabled");
		options.setOption( OneImageModule.class.getName() + ".properties=enabled");
		options.setOption( OneImageModule.class.getName() + ".sections=enabled");
		// Memory regions are turned off here; they are one of the main differences from the
		// extended report.
		options.setOption( baseClass + ".MemoryRegions=disabled");
		options.setOption( baseClass + ".Threads=enabled");
		options.setOption( OneJavaThread.class.getName() + ".basic=enabled");
		// Thread objects are left out of each Java thread entry.
		options.setOption( OneJavaThread.class.getName() + ".object=disabled");
		options.setOption( OneJavaThread.class.getName() + ".monitor=enabled");
		options.setOption( OneJavaThread.class.getName() + ".stack.area=enabled");
		options.setOption( OneJavaThread.class.getName() + ".stack.frames=enabled");
		options.setOption( OneJavaThread.class.getName() + ".native=enabled");
		
		// Enables thread extensions, including the WAS thread wrapper activated by the base class.
		options.setOption( OneJavaThread.class.getName() + ".extensions=enabled");
		options.setOption( "com.ibm.dtfj.analyzer.was.wrappers.OneWASThread=enabled");

		// The key with no suffix is the one the base class checks before printing native threads.
		// The two lines after it limit that list to threads not associated with a Java thread.
		options.setOption( AllImageThreads.class.getName() + "=enabled");
		options.setOption( AllImageThreads.class.getName() + ".associated=disabled");
		options.setOption( AllImageThreads.class.getName() + ".unassociated=enabled");
		options.setOption( OneImageThread.class.getName() + ".basic=enabled");
		options.setOption( OneImageThread.class.getName() + ".stack.area=enabled");
		options.setOption( OneImageThread.class.getName() + ".stack.frames=enabled");
		// Register dumps for native threads are disabled in the standard report.
		options.setOption( OneImageThread.class.getName() + ".registers=disabled");

		// Class loaders and compiled methods are excluded, while monitors and heaps remain.
		options.setOption( baseClass + ".Classloaders=disabled");
		options.setOption( baseClass + ".Monitors=enabled");
		options.setOption( baseClass + ".CompiledMethods=disabled");
		options.setOption( baseClass + ".Heaps=enabled");
		options.setOption( OneJavaHeap.class.getName() + ".sections=enabled");
		// Heaps are listed by section only; individual objects are not printed.
		options.setOption( OneJavaHeap.class.getName() + ".objects=disabled");
		
		try  {
			// push comes after all setOption calls, so every setting is in effect for the base
			// produceReport.
			options.push();
			return super.produceReport();
		}
		finally {
			options.pop();
		}
	}
	
}
