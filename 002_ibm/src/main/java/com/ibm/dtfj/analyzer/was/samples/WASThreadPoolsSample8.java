/*
 * Builds the thread pool report with a WebSphere header, a 6.1 version compatibility check, a
 * print group per pool listing workers through ThreadPoolWorkerWrapper, and totals of current and
 * maximum pool sizes. After printing the totals it compares the two sums and logs a low-level
 * observation when current pool threads exceed 80 percent of the maximum. The observation is
 * written to out while the scanning section is still open.
 */
package com.ibm.dtfj.analyzer.was.samples;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IMessageLogger;
import com.ibm.dtfj.analyzer.ext.IReport;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapperCollection;
import com.ibm.dtfj.analyzer.j2se.wrappers.HashMapWrapper;
import com.ibm.dtfj.analyzer.was.WASHeader;
import com.ibm.dtfj.analyzer.was.WASVersion;
import com.ibm.dtfj.analyzer.was.base.WASAnalyzerBase;

public class WASThreadPoolsSample8 extends WASAnalyzerBase implements IReport {
	public IAnalysisReport produceReport() {
		int numberOfAllocatedThreads = 0;
		int numberOfPossibleThreads = 0;
		
		IAnalysisReport out = allocateReport(null);
		
		WASHeader wasHeader = (WASHeader) getContext().loadAnalyzer(WASHeader.class.getName());
		IAnalysisReport headerReport = wasHeader.produceReport();
		out.printReport("Common WebSphere header information", headerReport, "TAG_MAJORHEADING");

		WASVersion wasVersion = (WASVersion) getContext().loadAnalyzer(WASVersion.class.getName());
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
				
				
				numberOfAllocatedThreads += curSize;
				numberOfPossibleThreads += maxSize;
			}
			catch(Exception e) {
				logExceptionMessage("Error extracting information for pool", e, out);
			}
		}
		
		out.printField("Current number of pool threads", numberOfAllocatedThreads);
		out.printField("Maximum possible number of pool threads", numberOfPossibleThreads);
		
		// The percentage of the summed maximum above which the observation is logged.
		final int THREAD_OVERLOAD_THRESHOLD = 80;
		
		// Dividing by 100f keeps the fraction at 0.8; integer division would give 0, and then any
		// nonzero current total would trip the check. For example, 81 current against 100 maximum
		// gives 81 > 80.0, so the observation is logged, while 80 of 100 is not. With no pools
		// both totals are 0 and nothing is logged.
		if(numberOfAllocatedThreads > numberOfPossibleThreads * (THREAD_OVERLOAD_THRESHOLD / 100f)) {
			// The three arguments fill the {0}, {1} and {2} placeholders in order: the threshold,
			// the current total and the maximum total.
			logMessage(IMessageLogger.LEVEL_DBDA_OBSERVATION_LOW, 
				"(minor observation) This process is currently using more than {0}% of all possible threads ({1}/{2})", 
				new Object[]{
					new Integer(THREAD_OVERLOAD_THRESHOLD),
					new Integer(numberOfAllocatedThreads),
					new Integer(numberOfPossibleThreads)
				},
				out
			);
		}
		
		// Closing the section after the observation keeps the message within the scanning section.
		out.endSection();
		
		return out;
	}
}
