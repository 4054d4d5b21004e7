/*
 * Prints the number of thread pool instances and a print group per pool with its name, a
 * two-column min/max block and its current size. The threads_ collection is passed along with the
 * HashMapWrapper and ThreadPoolWorkerWrapper class names, so its entries can be reported by the
 * worker wrapper, whose setParent rejects any object that is not a pool worker.
 */
package com.ibm.dtfj.analyzer.was.samples;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IReport;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapperCollection;
import com.ibm.dtfj.analyzer.j2se.wrappers.HashMapWrapper;
import com.ibm.dtfj.analyzer.was.base.WASAnalyzerBase;

public class WASThreadPoolsSample5 extends WASAnalyzerBase implements IReport {
	public IAnalysisReport produceReport() {
		IAnalysisReport out = allocateReport(null);
		
		ObjectWrapperCollection pools = ObjectWrapperCollection.getObjectInstances(getContext(), "com/ibm/ws/util/ThreadPool");
		
		out.printField("Number of thread pools", pools.size());
		
		for(int index = 0; index < pools.size(); index++) {
			ObjectWrapper pool = (ObjectWrapper) pools.get(index);
			
			IAnalysisReport out2 = pool.startPrintGroup(out, "Thread Pool", pool.getParent(), 0, "TAG_STANDOUT");
			
			pool.printValueAtPath(out2, "Pool name", "name");
			
			out2.startFormatSection("FORMAT_COLUMNS", "1 1");
			pool.printValueAtPath(out2, "Min size", "minimumPoolSize_");
			pool.printValueAtPath(out2, "Max size", "maximumPoolSize_");
			out2.endSection();

			pool.printValueAtPath(out2, "Current size", "poolSize_");
			// A worker's report holds its thread name, number, priority and start time under a
			// Thread label.
			pool.printCollectionValueReportsAtPath(out2, "List of Threads", "Thread", "threads_", HashMapWrapper.class.getName(), ThreadPoolWorkerWrapper.class.getName());
			
			pool.endPrintGroup();
		}
		
		return out;
	}
}
