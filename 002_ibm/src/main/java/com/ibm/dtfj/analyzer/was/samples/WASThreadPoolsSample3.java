/*
 * Prints the number of thread pool instances, then a print group per pool, opened on the pool
 * wrapper together with its underlying dump object. The pool's name, a two-column min/max block,
 * its current size and the raw threads_ field all go into the report returned by startPrintGroup.
 */
package com.ibm.dtfj.analyzer.was.samples;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IReport;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapperCollection;
import com.ibm.dtfj.analyzer.was.base.WASAnalyzerBase;

public class WASThreadPoolsSample3 extends WASAnalyzerBase implements IReport {
	public IAnalysisReport produceReport() {
		IAnalysisReport out = allocateReport(null);
		
		ObjectWrapperCollection pools = ObjectWrapperCollection.getObjectInstances(getContext(), "com/ibm/ws/util/ThreadPool");
		
		out.printField("Number of thread pools", pools.size());
		
		for(int index = 0; index < pools.size(); index++) {
			ObjectWrapper pool = (ObjectWrapper) pools.get(index);
			
			// Writes between here and endPrintGroup must go to out2, not out, so that they land
			// inside this pool's group.
			IAnalysisReport out2 = pool.startPrintGroup(out, "Thread Pool", pool.getParent(), 51, "TAG_STANDOUT");
			pool.printValueAtPath(out2, "Pool name", "name");
			
			
			out2.startFormatSection("FORMAT_COLUMNS", "1 1");
			pool.printValueAtPath(out2, "Min size", "minimumPoolSize_");
			pool.printValueAtPath(out2, "Max size", "maximumPoolSize_");
			out2.endSection();

			pool.printValueAtPath(out2, "Current size", "poolSize_");
			pool.printValueAtPath(out2, "List of Threads", "threads_");
			
			pool.endPrintGroup();
		}
		
		return out;
	}
}
