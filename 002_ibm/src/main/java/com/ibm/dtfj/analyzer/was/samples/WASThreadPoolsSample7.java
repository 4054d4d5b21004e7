/*
 * Builds a thread pool report that begins with common WebSphere header information and a version
 * compatibility check. It loads the WASHeader analyzer through the context and embeds that
 * analyzer's report, then asks WASVersion to check compatibility with version 6.1 under the name
 * WASThreadPoolsBasic. The pool scan then runs inside a major-heading section: the pool count, a
 * print group per pool, and totals of current and maximum pool sizes. A pool that throws is logged
 * and skipped, and it adds nothing to either total.
 */
package com.ibm.dtfj.analyzer.was.samples;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IReport;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapperCollection;
import com.ibm.dtfj.analyzer.j2se.wrappers.HashMapWrapper;
import com.ibm.dtfj.analyzer.was.WASHeader;
import com.ibm.dtfj.analyzer.was.WASVersion;
import com.ibm.dtfj.analyzer.was.base.WASAnalyzerBase;

public class WASThreadPoolsSample7 extends WASAnalyzerBase implements IReport {
	public IAnalysisReport produceReport() {
		int numberOfAllocatedThreads = 0;
		int numberOfPossibleThreads = 0;
		
		IAnalysisReport out = allocateReport(null);
		
		// Loaded by class name through the context and then cast, so the analyzer returned must be
		// a WASHeader.
		WASHeader wasHeader = (WASHeader) getContext().loadAnalyzer(WASHeader.class.getName());
		IAnalysisReport headerReport = wasHeader.produceReport();
		out.printReport("Common WebSphere header information", headerReport, "TAG_MAJORHEADING");

		WASVersion wasVersion = (WASVersion) getContext().loadAnalyzer(WASVersion.class.getName());
		// The check writes into out before the scanning section starts, so its output comes ahead
		// of the pool listing.
		wasVersion.checkCompatibleVersion(out, "WASThreadPoolsBasic", new String[]{"6.1"}, false);
		
		out.startSection("Scanning all thread pools", "TAG_MAJORHEADING");
		
		ObjectWrapperCollection pools = ObjectWrapperCollection.getObjectInstances(getContext(), "com/ibm/ws/util/ThreadPool");
		
		out.printField("Number of thread pools", pools.size());
		
		for(int index = 0; index < pools.size(); index++) {
			ObjectWrapper pool = (ObjectWrapper) pools.get(index);
			
			try {
				IAnalysisReport out2 = pool.startPrintGroup(out, "Thread Pool", pool.getParent(), 0, "TAG_STANDOUT");
				pool.printValueAtPath(out2, "Pool name", "name");
				out2.startFormatSection("FORMAT_COLUMNS", "1 1");
				pool.printValueAtPath(out2, "Min size", "minimumPoolSize_");
				int maxSize = pool.printValueAtPath(out2, "Max size", "maximumPoolSize_").getIntegerValue();
				out2.endSection();
				int curSize = pool.printValueAtPath(out2, "Current size", "poolSize_").getIntegerValue();
				pool.printCollectionValueReportsAtPath(out2, "List of Threads", "Thread", "threads_", HashMapWrapper.class.getName(), ThreadPoolWorkerWrapper.class.getName());
				pool.endPrintGroup();
				
				
				// These sums run only when the whole print sequence for the pool has succeeded.
				numberOfAllocatedThreads += curSize;
				numberOfPossibleThreads += maxSize;
			}
			catch(Exception e) {
				logExceptionMessage("Error extracting information for pool", e, out);
			}
		}
		
		out.printField("Current number of pool threads", numberOfAllocatedThreads);
		out.printField("Maximum possible number of pool threads", numberOfPossibleThreads);
		
		// Closes the Scanning all thread pools section, so the totals above are printed inside it.
		out.endSection();
		
		return out;
	}
}
