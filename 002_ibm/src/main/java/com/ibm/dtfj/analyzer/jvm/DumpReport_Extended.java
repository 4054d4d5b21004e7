/*
 * Produces the extended dump report with the same flow as DumpReport: fill a fresh options object,
 * push it, delegate to the base produceReport, and pop it in a finally block. The extended set
 * additionally enables memory regions, thread objects, native thread registers, class loaders and
 * compiled methods. Heap objects stay disabled along with their details and contents. A heap
 * object limit set as a global option under this analyzer's name is forwarded to the heap helper.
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

public class DumpReport_Extended extends DefaultDumpReport_Common {

	public boolean isPrimaryAnalyzer() { return true; }

	public String getShortDescription() {
		return getString("DefaultDumpReport_Extended.ShortDesc");
	}

	public String getLongDescription() {
		LongTextFormatter txt=new LongTextFormatter(this);
		txt.addTranslatedParagraph(getShortDescription(), 0);
		txt.addTranslatedParagraph(getString("DefaultDumpReport_Extended.LongDesc_Base_version") + getVersion(), 0);
		txt.addParagraph("DefaultDumpReport_Extended.LongDesc_Line1", 0);
		txt.addParagraph("DefaultDumpReport_Extended.LongDesc_JVM_initialization_arguments", 7);
		txt.addParagraph("DefaultDumpReport_Extended.LongDesc_list_of_threads_and_thread_stacks_with_detailed_information_including", 7);
		txt.addParagraph("DefaultDumpReport_Extended.LongDesc_monitors_held_or_waited_for_by_each_thread", 11);
		txt.addParagraph("DefaultDumpReport_Extended.LongDesc_WAS_thread_IDs_(if_applicable)", 11);
		txt.addParagraph("DefaultDumpReport_Extended.LongDesc_thread_objects", 11);
		txt.addParagraph("DefaultDumpReport_Extended.LongDesc_processor_registers_for_each_thread", 11);
		txt.addParagraph("DefaultDumpReport_Extended.LongDesc_detailed_information_about_loaded_libraries", 7);
		txt.addParagraph("DefaultDumpReport_Extended.LongDesc_basic_information_about_the_Java_heaps", 7);
		txt.addParagraph("DefaultDumpReport_Extended.LongDesc_environment_variables", 7);
		txt.addParagraph("DefaultDumpReport_Extended.LongDesc_list_of_Java_monitors,_cross-referenced_against_the_threads_that_hold_these_monitors", 7);
		txt.addParagraph("DefaultDumpReport_Extended.LongDesc_list_of_all_allocated_memory_regions", 7);
		txt.addParagraph("DefaultDumpReport_Extended.LongDesc_list_of_classloaders_and_all_loaded_classes", 7);
		txt.addParagraph("DefaultDumpReport_Extended.LongDesc_list_of_all_compiled_methods", 7);
		
		return txt.toString();
	}


	public IAnalysisReport produceReport() {
		IReportOptions options= allocateReportOptions();
		String baseClass=DefaultDumpReport_Common.class.getName();
		
		options.setOption( baseClass + ".JavaVMInitArgs=enabled");
		options.setOption( baseClass + ".EnvironmentVariables=enabled");
		options.setOption( baseClass + ".Libraries=enabled");
		options.setOption( OneImageModule.class.getName() + ".properties=enabled");
		options.setOption( OneImageModule.class.getName() + ".sections=enabled");
		// Enabled here, unlike the standard report, so every allocated memory region from the
		// address space is listed.
		options.setOption( baseClass + ".MemoryRegions=enabled");
		options.setOption( baseClass + ".Threads=enabled");
		options.setOption( OneJavaThread.class.getName() + ".basic=enabled");
		// Includes each Java thread's object in its thread entry.
		options.setOption( OneJavaThread.class.getName() + ".object=enabled");
		options.setOption( OneJavaThread.class.getName() + ".monitor=enabled");
		options.setOption( OneJavaThread.class.getName() + ".stack.area=enabled");
		options.setOption( OneJavaThread.class.getName() + ".stack.frames=enabled");
		options.setOption( OneJavaThread.class.getName() + ".native=enabled");

		options.setOption( OneJavaThread.class.getName() + ".extensions=enabled");
		options.setOption( "com.ibm.dtfj.analyzer.was.wrappers.OneWASThread=enabled");

		options.setOption( AllImageThreads.class.getName() + "=enabled");
		options.setOption( AllImageThreads.class.getName() + ".associated=disabled");
		options.setOption( AllImageThreads.class.getName() + ".unassociated=enabled");
		options.setOption( OneImageThread.class.getName() + ".basic=enabled");
		options.setOption( OneImageThread.class.getName() + ".stack.area=enabled");
		options.setOption( OneImageThread.class.getName() + ".stack.frames=enabled");
		// Native thread entries include processor registers in this report.
		options.setOption( OneImageThread.class.getName() + ".registers=enabled");
		// Class loaders and compiled methods are both enabled, adding the two longest Java
		// sections.
		options.setOption( baseClass + ".Classloaders=enabled");
		options.setOption( baseClass + ".Monitors=enabled");
		options.setOption( baseClass + ".CompiledMethods=enabled");
		options.setOption( baseClass + ".Heaps=enabled");
		options.setOption( OneJavaHeap.class.getName() + ".sections=enabled");
		// Object listing and its details and contents switches are all disabled, so the heaps
		// section shows heap sections only.
		options.setOption( OneJavaHeap.class.getName() + ".objects=disabled");
		
		options.setOption( OneJavaHeap.class.getName() + ".objects.details=disabled");
		options.setOption( OneJavaHeap.class.getName() + ".objects.contents=disabled");

		// Pass an optional heap object limit through to the heap report
		String maxHeapObjects= options.getGlobalOption(getName()+".maxHeapObjects");
		// The limit is read before push, from the global options under getName() +
		// ".maxHeapObjects", and forwarded as text without being checked. For example, "500"
		// becomes OneJavaHeap's ".objects.maxcount=500". When the option is absent, no maxcount is
		// set.
		if (maxHeapObjects != null) {
			options.setOption( OneJavaHeap.class.getName() + ".objects.maxcount="+maxHeapObjects);
		}

		// The pop in finally pairs with this push even when the base report throws.
		try  {
			options.push();
			return super.produceReport();
		}
		finally {
			options.pop();
		}
	}
	
}
