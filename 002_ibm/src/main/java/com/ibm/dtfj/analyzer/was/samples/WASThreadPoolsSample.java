/*
 * Reports each thread pool object found in the dump, then the process-wide Java and native thread
 * counts. Each pool gets its own section holding its name, a three-column block of minimum,
 * maximum and grow-as-needed, and then its current size and active thread count.
 */
package com.ibm.dtfj.analyzer.was.samples;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.helpers.AllImageThreads;
import com.ibm.dtfj.analyzer.helpers.AllJavaThreads;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapperCollection;
import com.ibm.dtfj.analyzer.was.base.WASAnalyzerBase;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaRuntime;

public class WASThreadPoolsSample extends WASAnalyzerBase {
	public IAnalysisReport produceReport() {
		IAnalysisReport out = allocateReport(this);		
		
		ObjectWrapperCollection pools = ObjectWrapperCollection.getObjectInstances(getContext(), "com/ibm/ws/util/ThreadPool");
		
		int count = pools.size();
		
		for(int index = 0; index < count; index++) {
			out.startSection("Thread Pool");
			pools.printValueAtPath(out, "Name", "name", index);
			
			// Three-column block for the three settings below; the first endSection closes only
			// this block, and the later endSection closes the pool section.
			out.startFormatSection("FORMAT_COLUMNS", "1 1 1");
			pools.printValueAtPath(out, "Min", "minimumPoolSize_", index);
			pools.printValueAtPath(out, "Max", "maximumPoolSize_", index);
			pools.printValueAtPath(out, "Grow-as-needed", "growasneeded", index);
			out.endSection();			
			
			pools.printValueAtPath(out, "Current size", "poolSize_", index);
			pools.printValueAtPath(out, "Current active threads", "activeThreads", index);

			out.endSection();
		}
				
		try {
			// The parent must be a JavaRuntime; a DTFJException here is logged into the report, so
			// the native count below is still attempted.
			out.printField("Total number of Java threads", AllJavaThreads.getInstance(getContext(), (JavaRuntime) getParent()).getThreadsCount());
		} catch (DTFJException e) {
			logExceptionMessage("Total number of Java threads", e, out);
		}
	
		try {
			out.printField("Total number of native threads", AllImageThreads.getInstance(getContext(), getContext().getCurrentProcess()).getThreadsCount());
		} catch (DTFJException e) {
			logExceptionMessage("Total number of native threads", e, out);
		}
		
		return out;
	}
}
