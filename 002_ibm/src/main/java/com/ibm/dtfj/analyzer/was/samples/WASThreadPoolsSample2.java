/*
 * Reports the number of thread pool instances, then one highlighted section per pool. Inside each
 * section, minimum and maximum size share a two-column block, followed by the current size and the
 * raw threads_ field.
 */
package com.ibm.dtfj.analyzer.was.samples;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IReport;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapperCollection;
import com.ibm.dtfj.analyzer.was.base.WASAnalyzerBase;

public class WASThreadPoolsSample2 extends WASAnalyzerBase implements IReport {
	public IAnalysisReport produceReport() {
		IAnalysisReport out = allocateReport(null);
		
		ObjectWrapperCollection pools = ObjectWrapperCollection.getObjectInstances(getContext(), "com/ibm/ws/util/ThreadPool");
		
		// Printed even when no pools exist.
		out.printField("Number of thread pools", pools.size());
		
		for(int index = 0; index < pools.size(); index++) {
			ObjectWrapper pool = (ObjectWrapper) pools.get(index);
			
			out.startSection("Thread Pool", "TAG_STANDOUT");
			pool.printValueAtPath(out, "Pool name", "name");
			
			
			// Two-column block holding only the min and max fields; the first endSection closes
			// it, and the second closes the pool section opened above.
			out.startFormatSection("FORMAT_COLUMNS", "1 1");
			
			pool.printValueAtPath(out, "Min size", "minimumPoolSize_");
			pool.printValueAtPath(out, "Max size", "maximumPoolSize_");
			
			out.endSection();

			pool.printValueAtPath(out, "Current size", "poolSize_");
			pool.printValueAtPath(out, "List of Threads", "threads_");
			
			out.endSection();
		}
		
		return out;
	}
}
