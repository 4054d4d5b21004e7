/*
 * Prints the number of thread pool instances, then a print group per pool with its name, min/max,
 * current size and thread entries reported through ThreadPoolWorkerWrapper. The current and
 * maximum sizes of all pools are summed and printed as two totals at the end. Each pool runs in
 * its own try block, so a pool that throws is logged into the report and the remaining pools are
 * still scanned.
 */
package com.ibm.dtfj.analyzer.was.samples;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IReport;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapperCollection;
import com.ibm.dtfj.analyzer.j2se.wrappers.HashMapWrapper;
import com.ibm.dtfj.analyzer.was.base.WASAnalyzerBase;

public class WASThreadPoolsSample6 extends WASAnalyzerBase implements IReport {
	public IAnalysisReport produceReport() {
		int numberOfAllocatedThreads = 0;
		int numberOfPossibleThreads = 0;
		
		IAnalysisReport out = allocateReport(null);
		
		ObjectWrapperCollection pools = ObjectWrapperCollection.getObjectInstances(getContext(), "com/ibm/ws/util/ThreadPool");
		
		out.printField("Number of thread pools", pools.size());
		
		for(int index = 0; index < pools.size(); index++) {
			ObjectWrapper pool = (ObjectWrapper) pools.get(index);
			
			try {
				IAnalysisReport out2 = pool.startPrintGroup(out, "Thread Pool", pool.getParent(), 0, "TAG_STANDOUT");
				pool.printValueAtPath(out2, "Pool name", "name");
				out2.startFormatSection("FORMAT_COLUMNS", "1 1");
				pool.printValueAtPath(out2, "Min size", "minimumPoolSize_");
				// The value returned by the print call is read back as an int, so the max size is
				// both shown and counted.
				int maxSize = pool.printValueAtPath(out2, "Max size", "maximumPoolSize_").getIntegerValue();
				out2.endSection();
				int curSize = pool.printValueAtPath(out2, "Current size", "poolSize_").getIntegerValue();
				pool.printCollectionValueReportsAtPath(out2, "List of Threads", "Thread", "threads_", HashMapWrapper.class.getName(), ThreadPoolWorkerWrapper.class.getName());
				pool.endPrintGroup();
				
				
				// The sums are added only after every print call for the pool has succeeded, so a
				// pool that throws adds to neither total. For example, pools of current 5 with max
				// 10 and current 3 with max 20 give totals of 8 and 30.
				numberOfAllocatedThreads += curSize;
				numberOfPossibleThreads += maxSize;
			}
			catch(Exception e) {
				logExceptionMessage("Error extracting information for pool", e, out);
			}
		}
		
		out.printField("Current number of pool threads", numberOfAllocatedThreads);
		out.printField("Maximum possible number of pool threads", numberOfPossibleThreads);
		
		return out;
	}
}
