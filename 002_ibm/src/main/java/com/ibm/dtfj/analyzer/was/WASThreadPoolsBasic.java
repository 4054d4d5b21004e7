package com.ibm.dtfj.analyzer.was;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IMessageLogger;
import com.ibm.dtfj.analyzer.helpers.AllImageThreads;
import com.ibm.dtfj.analyzer.helpers.AllJavaThreads;
import com.ibm.dtfj.analyzer.helpers.OneImageThread;
import com.ibm.dtfj.analyzer.helpers.OneJavaThread;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapperCollection;
import com.ibm.dtfj.analyzer.j2se.wrappers.HashMapWrapper;
import com.ibm.dtfj.analyzer.j2se.wrappers.LongTimestampWrapper;
import com.ibm.dtfj.analyzer.jvm.deadlock.Deadlock;
import com.ibm.dtfj.analyzer.util.AnalyzeResponseHelper;
import com.ibm.dtfj.analyzer.util.AnalyzerException;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;
import com.ibm.dtfj.analyzer.util.InitializationHelper;
import com.ibm.dtfj.analyzer.was.base.WASAnalyzerBase;
import com.ibm.dtfj.analyzer.was.wrappers.OneWASThread;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImageThread;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaThread;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class WASThreadPoolsBasic extends WASAnalyzerBase {

	public String getVersion() {
		return "1.0.0.20120402";
	}

	public String getShortDescription() {
		return getString("WASThreadPoolsBasic.ShortDescription");
	}

	public boolean isPrimaryAnalyzer() {
		return true;
	}

	/**
	 * Contains all the global statistics for the thread pools. If any of the computations for 
	 * all the pools fail, the "numScanErrors" field will remain non-zero; also, details of the 
	 * errors will be available in the "pool.scanErrors" secondary report.
	 */
	private class SummaryStats {
		int numScanErrors = 0;
		int numPools = 0;
		int totalMaxThreads = 0;
		int totalAllocatedPoolThreads = 0;
		int totalActivePoolThreads = 0;
		int totalThreadsNearMax = 0;
		int totalThreadsOverMax = 0;
		int totalThreadsMuchOverMax = 0;
		int totalHungThreadsByThread = 0;
		int totalHungThreads = 0;
		int totalClearedThreads = 0;
		int totalClearedSinceLastAdjust = 0;
		long currentHangThreshold = 0;
		long longestActiveThread = 0;
		
		int numDeadlocksDetected = 0;
		
		// produces the output for the summary report (called by WASThreadPoolBasic.printSummary())
		void printSummary(IAnalysisReport out) {
			// A single scan error anywhere suppresses the whole summary, including the deadlock
			// count. The details go to the "pool.scanErrors" reports instead.
			if (numScanErrors > 0) {
				logExceptionMessage("WASThreadPoolsBasic.Cannot_compute_summary_statistics", new AnalyzerException("WASThreadPoolsBasic.Detected_{0}_errors_during_scan_phase", new Object[] { new Integer(numScanErrors) }), out);
			} else {
				out.printField("Number of deadlocks detected", numDeadlocksDetected);
				if (numDeadlocksDetected > 0) {
					WASThreadPoolsBasic.this.logMessage(IMessageLogger.LEVEL_DBDA_OBSERVATION_HIGH, "WASThreadPoolsBasic.(major_observation)_Deadlock(s)_detected_in_this_dump", (Object)null, null);
				}

				try {

					// global threads counts
					int totalJavaThreads = WASThreadPoolsBasic.this.allJavaThreads.getThreadsCount();
					int totalImageThreads = WASThreadPoolsBasic.this.allImageThreads.getThreadsCount();
	
					out.printField("Total number of Java threads (in pools and not in pools)", totalJavaThreads);
					// totalAllocatedPoolThreads sums the poolSize_ fields and not the workers
					// counted in threads_, so this difference can disagree with the
					// nonPoolJavaThreads report.
					out.printField("Number of Java threads not in a WAS thread pool", (totalJavaThreads-totalAllocatedPoolThreads));
					// If there are fewer native threads than Java threads, the value is reported
					// as unavailable rather than printed as a negative number.
					if (totalImageThreads >= totalJavaThreads) {
						out.printField("Number of native threads not associated with a Java thread", (totalImageThreads-totalJavaThreads));
					} else {
						logExceptionMessage("Number of native threads not associated with a Java thread", new DataUnavailable(), out);
					}
				} catch (DTFJException e) {
					logExceptionMessage("Total number of Java threads (in pools and not in pools)", e, out);
					logExceptionMessage("Number of Java threads not in a WAS thread pool", e, out);
					logExceptionMessage("Number of native threads not associated with a Java thread", e, out);
				}
				
				// stats for the thread pools (total)
				out.printField("Number of WAS thread pools", numPools);
				out.printField("Number of pool threads currently active", totalActivePoolThreads);
				out.printField("Number of pool threads currently allocated", totalAllocatedPoolThreads);
				out.printField("Number of pool threads allowed before exceeding maximum configured pool sizes", totalMaxThreads);
				out.printField("Number of threads currently in pools that are at over 90% of the maximum pool size", totalThreadsNearMax);
				out.printField("Number of threads currently in pools that are at over 100% of the maximum pool size", totalThreadsOverMax);
				out.printField("Number of threads currently in pools that are at over 150% the maximum pool size",totalThreadsMuchOverMax);
				if (totalThreadsMuchOverMax > 0) {
					logMessage(IMessageLogger.LEVEL_DBDA_OBSERVATION_LOW, "WASThreadPoolsBasic.(medium_observation)_Found_a_substantial_number_of_threads_({0}_over_the_normal_maximum_configured_pool_size", new Integer(totalThreadsMuchOverMax), out);
				}
				// stats for the hung thread detection mechanism
				out.printField("Current hung thread detection threshold (msec)", currentHangThreshold);
				out.printField("Current number of threads suspected of being \"hung\"", totalHungThreadsByThread);
				if (totalHungThreadsByThread > 0) {
					logMessage(IMessageLogger.LEVEL_DBDA_OBSERVATION_LOW, "WASThreadPoolsBasic.(minor_observation)_Found_({0})_threads_suspected_of_being_hung", new Integer(totalHungThreadsByThread), out);
				}
				
				// stats from the thread monitor (should match the previous stats)
				out.printField("Current number of threads suspected of being \"hung\" (according to the global monitor)", totalHungThreads);
				out.printField("Number of false alarms from hung thread detections since server startup", totalClearedThreads);
				out.printField("Number of false alarms from hung thread detections since last threshold adjustement", totalClearedSinceLastAdjust);
				
				out.printField("Oldest currently-active thread (msec)", longestActiveThread);
			}
		}
	}
	private SummaryStats summaryStats = null;

	/**
	 * Scans and produces the output for all the Java threads not associated with any thread pool.
	 * 
	 * Also, keeps track of all the Java threads and the native threads associated with them.
	 * The list of native threads not associated with a Java thread (the "pure" native threads)
	 * is then made available for the PureNativeThreads reporter.
	 */
	private class NonPoolJavaThreads {
		Set allJavaThreadsSet = new LinkedHashSet();
		Set allPoolThreadsSet = new LinkedHashSet();
		
		// build the set of all known Java threads, and the associated set of native threads
		void scan() {
			Iterator it = WASThreadPoolsBasic.this.getContext().getCurrentJavaRuntime().getThreads();
			while (it.hasNext()) {
				JavaThread th = (JavaThread)it.next();
				try {
					ImageThread imth = th.getImageThread();
					// If getImageThread() fails, the Java thread is still recorded, but its native
					// thread will then be listed as a pure native thread.
					pureNativeThreads.knownAssociatedNativeThreadsSet.add(imth);
				} catch (DTFJException e) {
					logExceptionMessage("WASThreadPoolsBasic.Could_not_find_the_native_thread_associated_with_a_Java_thread", e, null);
				}
				allJavaThreadsSet.add(th);
			}
		}
		// produce the report for all Java threads not in a WAS thread pool
		IAnalysisReport produceReport() {
			IAnalysisReport out = WASThreadPoolsBasic.this.allocateSecondaryReport("nonPoolJavaThreads", null);
			int count = 0;
			Iterator it = allJavaThreadsSet.iterator();
			while (it.hasNext()) {
				JavaThread th = (JavaThread)it.next();
				// allPoolThreadsSet is complete only after allThreadPools.scan() has run, which
				// initialize() guarantees.
				if (allPoolThreadsSet.contains(th)) {
					// thread is in a WAS pool, so do not report it here 
				} else {
					count++;
					OneThreadPoolWorker otpw = new OneThreadPoolWorker(th);
					try {
						out.printReport("Thread", otpw.produceReport(), "TAG_STANDOUT");
					} catch (Exception e) {
						logExceptionMessage("Thread", e, out);
					}
				} 
			}
			if (count == 0) {
				out.printLiteral("Found no Java threads not associated with a thread pool");
			}
			return out;
		}
	}
	private NonPoolJavaThreads nonPoolJavaThreads = null;

	/**
	 * Produces the output for all the native threads not associated with any Java thread.
	 * In normal circumstances, all the native threads should be associated with a Java threads,
	 * so that each native thread in the process is reported by the "Native stack info" section 
	 * of at least one Java thread (usually when processing the Java thread that is on the 
	 * native thread itself.
	 * So, if an association cannot be established between a native thread and a Java thread,
	 * this is probably a sign that a problem occurred when DTFJ did the "stitching" of 
	 * native stacks on top of Java stacks.
	 */
	private class PureNativeThreads {
		Set knownAssociatedNativeThreadsSet = new LinkedHashSet();
		
		/**
		 * Nothing is scanned here. The set is filled by NonPoolJavaThreads.scan(), and the process
		 * threads are read only when the report is produced.
		 */
		void scan() {
		}
		IAnalysisReport produceReport() {
			IAnalysisReport out = WASThreadPoolsBasic.this.allocateSecondaryReport("pureNativeThreads", null);
			int count = 0;
			Iterator it = WASThreadPoolsBasic.this.getContext().getCurrentProcess().getThreads();
			while (it.hasNext()) {
				ImageThread imth = (ImageThread)it.next();
				// This relies on the ImageThread from JavaThread.getImageThread() comparing equal
				// to the one returned by the process iterator.
				if (knownAssociatedNativeThreadsSet.contains(imth)) {
					// associated native thread, so do not report it here
				} else {
					count++;
					IAnalysisReport out2 = WASThreadPoolsBasic.this.allocateSecondaryReport("pureNativeThreads.oneThread", imth);
					OneImageThread oit = OneImageThread.getInstance(WASThreadPoolsBasic.this.getContext(), imth);
					oit.printBasicInfo(out2);
					oit.printStackAreaInfo(out2);
					oit.printStackFramesInfo(out2, 50);
					out.printReport("Native thread", out2, "TAG_STANDOUT");
				}
			}
			if (count == 0) {
				out.printLiteral("Found no native threads not associated with a Java thread");
			}
			return out;
		}
	}
	private PureNativeThreads pureNativeThreads = null;

	private AllJavaThreads allJavaThreads = null;
	private AllImageThreads allImageThreads = null;
	private long dumpCreationTime = 0;

	/**
	 * Scans and produces the output for the global hung-thread detection monitor.
	 */
	private class TheThreadMonitor {
		ObjectWrapper threadMonitor;
		int numHungThreads = 0;
		int totalClearedSinceLastAdjust;
		Set hungThreads = new LinkedHashSet();
		IAnalysisReport scanErrorsReport = null;
		
		void scan() {
			ObjectWrapperCollection threadMonitors = ObjectWrapperCollection.getObjectInstancesWithSubClasses(WASThreadPoolsBasic.this.getContext(), "com/ibm/ws/runtime/component/ThreadMonitorImpl");
			try {

				// extract general stats
				threadMonitor = threadMonitors.getObjectWrapper(-1);
				numHungThreads = threadMonitor.getValueAtPath("numHungThreads").getIntegerValue();
				summaryStats.totalHungThreads = numHungThreads;
				summaryStats.totalClearedThreads = threadMonitor.getValueAtPath("numberOfClearedThreads").getIntegerValue();
				int adjustmentThreshold = threadMonitor.getValueAtPath("adjustmentThreshold").getIntegerValue();
				
				// guard against a zero adjustment threshold
				summaryStats.totalClearedSinceLastAdjust = 0; 
				if (adjustmentThreshold != 0) {
					// Example: 23 cleared threads with an adjustmentThreshold of 10 gives 3
					// cleared since the last adjustment. The guard keeps a zero threshold from
					// throwing ArithmeticException, and then 0 is reported.
					summaryStats.totalClearedSinceLastAdjust = summaryStats.totalClearedThreads % adjustmentThreshold;
				}
				totalClearedSinceLastAdjust = summaryStats.totalClearedSinceLastAdjust;
				
				summaryStats.currentHangThreshold = threadMonitor.getValueAtPath("threshold").getLongValue();

			} catch (Exception e) {
				// this is really bad, if the monitor is missing...
				summaryStats.numScanErrors++;
				scanErrorsReport = WASThreadPoolsBasic.this.allocateSecondaryReport("pool.scanErrors", null);
				logExceptionMessage("WASThreadPoolsBasic.Error_during_scan_for_ThreadMonitor", e, scanErrorsReport);
			}
		}
		IAnalysisReport produceReport() {
			IAnalysisReport out = WASThreadPoolsBasic.this.allocateSecondaryReport("poolMonitor", null);
			// threadMonitor is read only when the scan succeeded, because any failure in scan()
			// sets scanErrorsReport.
			if (scanErrorsReport != null) {
				out.printReport(scanErrorsReport);
			} else {
				threadMonitor.printValueAtPath(out, "Current hung thread detection threshold (msec)", "threshold");
				threadMonitor.printValueAtPath(out, "Current hung thread detection interval (msec)", "interval");
				threadMonitor.printValueAtPath(out, "Current hung thread detection adjustment threshold (number of false alarms before adjustment)", "adjustmentThreshold");
				threadMonitor.printValueAtPath(out, "Current number of threads suspected of being \"hung\"", "numHungThreads");
				try {
					int numberOfHungThreads = threadMonitor.getValueAtPath("numberOfHungThreads").getIntegerValue();
					// A conflict is reported only when both counts are non-zero and differ. The
					// exception is thrown so that the mismatch goes through the same
					// logExceptionMessage path; the hung-thread list is still printed afterwards.
					if (numberOfHungThreads == numHungThreads || numberOfHungThreads==0 || numHungThreads==0) {
						 // either equal, or one of them is zero, so no real conflict anyway
					} else {
						// non-equal, and non-zero...
						threadMonitor.printValueAtPath(out, "Current number of threads suspected of being \"hung\" (alternate value)", "numberOfHungThreads");
						throw new AnalyzerException("WASThreadPoolsBasic.Found_two_conflicting_counts_for_the_number_of_hung_threads_{0}_-_{1}", new Object[] { new Integer(numberOfHungThreads), new Integer(numHungThreads)});
					}
				} catch (Exception e) {
					logExceptionMessage("Checking hung threads count", e, out);
				}
				out.startSection("Hung threads", "TAG_HIDETITLE");
				Iterator it = hungThreads.iterator();
				while (it.hasNext()) {
					JavaThread th = (JavaThread)it.next();
					out.printIdent(th);
				}
				out.endSection();
				threadMonitor.printValueAtPath(out, "Number of false alarms from hung thread detections since server startup", "numberOfClearedThreads");
				out.printField("Number of false alarms from hung thread detections since last threshold adjustement", totalClearedSinceLastAdjust);
			}
			return out;
		}
	}
	private TheThreadMonitor theThreadMonitor = null;

	/**
	 * Wrapper around the deadlock analyser.
	 */
	private class DeadlockDetector {
		final String analyzerName = com.ibm.dtfj.analyzer.jvm.deadlock.Deadlock.class.getName();
		final String ruleName = "default";
		Deadlock analyzer;
		String[] results;
		int state;

		void scan() {
			analyzer = (Deadlock)getContext().loadAnalyzer(analyzerName);
			results = analyzer.doAnalysis();
			state = analyzer.analyzeResponse(results, ruleName);
			AnalyzeResponseHelper helper = new AnalyzeResponseHelper(analyzerName, results);
			try {
				int numDeadlocks = helper.getIntProperty("deadlocks");
				// -1 is treated as the "deadlocks" property being absent from the analyzer's
				// results.
				if (numDeadlocks != -1) {
					summaryStats.numDeadlocksDetected = numDeadlocks; 
				} else {
					summaryStats.numScanErrors++;
					logExceptionMessage("WASThreadPoolsBasic.Error_in_deadlock_detector", new AnalyzerException("WASThreadPoolsBasic.DTFJDeadlock_analyzer_did_not_find_the_expected_result_property"), null);
				}
			} catch (NumberFormatException e) {
				summaryStats.numScanErrors++;
				logExceptionMessage("WASThreadPoolsBasic.Error_in_deadlock_detector", new AnalyzerException("WASThreadPoolsBasic.DTFJDeadlock_analyzer_got_a_NumberFormatException_parsing_the_result_property"), null);
			}
		}
		IAnalysisReport produceReport() {
			// This uses the results and state saved by scan(), so scan() must run first.
			return analyzer.produceReport(results, ruleName, state);
		}
	}
	private DeadlockDetector deadlockDetector = null;
	
	/**
	 * Holds all the scan information for all the Thread Pools in the process
	 */
	private class AllThreadPools {
		ArrayList threadPools = new ArrayList();
		
		// build the list all thread pools
		void scan() {
			ObjectWrapperCollection pools = ObjectWrapperCollection.getObjectInstancesWithSubClasses(getContext(), "com/ibm/ws/util/ThreadPool");
			int count = pools.size();
			for (int index=0; index<count; index++) {
				ObjectWrapper poolW = (ObjectWrapper)pools.get(index);
				// The pool is added before scanning so that a pool whose scan fails part way still
				// gets its own report. Pools are reported in scan order.
				OneThreadPool otp = new OneThreadPool(poolW);
				threadPools.add(otp);
				otp.scan();
			}
		}
		
		// produce the final report for all the pools
		IAnalysisReport produceReport() {
			IAnalysisReport out = WASThreadPoolsBasic.this.allocateSecondaryReport("allPools",null);
			for (int i=0; i<threadPools.size(); i++) {
				OneThreadPool otp = (OneThreadPool)threadPools.get(i);
				try {
					out.printReport("Details for thread pool", otp.produceReport(), "TAG_MAJORHEADING");
				} catch (Exception e) {
					// the error is reported in the "allPools" report, which contains one child per pool 
					// (including the child for the offending pool itself).
					logExceptionMessage("Details for thread pool", e, out);
				}
			}				
			return out;
		}
	}
	private AllThreadPools allThreadPools = null;

	/**
	 * Holds all the scan and report information for one thread pool: from the pool's overall configuration 
	 * (min and max size) to detail about each of its individual worker threads.
	 */
	private class OneThreadPool {
		ObjectWrapper poolW;
		int pool_size = -1;
		int pool_activeSize = -1;
		int pool_overLimit = 0;
		int countThreads = 0;
		int countHungThreads = 0;
		boolean hungThreadDetectionEnabled = true;
		IAnalysisReport scanErrorsReport = null;
		ArrayList threadPoolWorkers = new ArrayList();
		
		OneThreadPool(ObjectWrapper poolW) {
			this.poolW = poolW;
		}
		
		// builds an identity string based on the pool's name
		String getIdentityString() {
			StringBuffer buf = new StringBuffer();
			try {
				// If the name is missing, the identity string starts with " (" followed by the
				// parent's identity.
				String name = poolW.getValueAtPath("name").getStringValue();
				buf.append(name);
			} catch (Exception e) {
				// don't care, the expected name is not there... 
			}
			buf.append(" (");
			buf.append(IdentityStringHelper.buildIdentString(poolW.getParent()));
			buf.append(")");
			return buf.toString();
		}
		
		void scan() {

			// first compute all the basic stats for a pool. If this fails, only the first error that is encountered 
			// is going to be reported, and only a few stats are going to be computed; the rest of the scan will resume.
			try {
				// numPools is counted before any field is read. If a later read throws, the
				// remaining totals for this pool are skipped, while pool_size and pool_activeSize
				// may stay at -1.
				summaryStats.numPools++;
				int max = poolW.getValueAtPath("maximumPoolSize_").getIntegerValue();
				summaryStats.totalMaxThreads += max;
				pool_size = poolW.getValueAtPath("poolSize_").getIntegerValue();
				summaryStats.totalAllocatedPoolThreads += pool_size;
				pool_activeSize = poolW.getValueAtPath("activeThreads").getIntegerValue();
				summaryStats.totalActivePoolThreads += pool_activeSize;
				if (pool_size > 0.9*max) {
					// The right-hand side is a double, and the compound assignment truncates it to
					// int. With max=50 and pool_size=48, 48-45.0 adds 3. With max=15 and
					// pool_size=14, 14-13.5 adds 0.
					summaryStats.totalThreadsNearMax += (pool_size-(0.9*max));
				}
				if (pool_size > max) {
					pool_overLimit = pool_size - max;
					summaryStats.totalThreadsOverMax += pool_overLimit;
					// This compares the pool size with 1.5*max. With max=10 and pool_size=30,
					// 30 is over 15, so 15 is added (truncated to int as above).
					if (pool_size > 1.5*max) {
						summaryStats.totalThreadsMuchOverMax += (pool_size-(1.5*max));
					}
				}
				ObjectWrapper monitorPlugin = poolW.getValueAtPath("monitorPlugin");
				if (monitorPlugin != null) {
					hungThreadDetectionEnabled = true;
				} else {
					hungThreadDetectionEnabled = false;
				}
			} catch (Exception e) {
				summaryStats.numScanErrors++;
				scanErrorsReport = WASThreadPoolsBasic.this.allocateSecondaryReport("pool.scanErrors", null);
				logExceptionMessage(MessageFormat.format(getString("WASThreadPoolsBasic.Error_while_computing_basic_pool_stats_for_pool_{0}"),
						new Object[] { IdentityStringHelper.buildIdentString(this) }), 
								e, scanErrorsReport);
			}
			
			// now iterate over all the threads in the pool (as reported by the "threads_"HashMap of ThreadPool objects.
			try {
				HashMapWrapper threadsW = (HashMapWrapper)poolW.getValueAtPath("threads_", HashMapWrapper.class.getName());
				Iterator it = threadsW.values().iterator();
				while (it.hasNext()) {
					ObjectWrapper threadW = (ObjectWrapper)it.next();
					OneThreadPoolWorker otpw = new OneThreadPoolWorker(threadW, this);
					threadPoolWorkers.add(otpw);
					otpw.scan();
				}
			} catch (Exception e) {
				// Reuse the report allocated by a failed basic-stats step so that both errors for
				// this pool land in the same report.
				if (scanErrorsReport == null) {
					scanErrorsReport = WASThreadPoolsBasic.this.allocateSecondaryReport("pool.scanErrors", null);
				}
				summaryStats.numScanErrors++;
				logExceptionMessage("WASThreadPoolsBasic.Error_while_scanning_pool_threads", e, scanErrorsReport);
			}
		}

		IAnalysisReport produceReport() {
			IAnalysisReport out = WASThreadPoolsBasic.this.allocateSecondaryReport("pool.main", getIdentityString());
			if (scanErrorsReport != null) {
				out.printReport(scanErrorsReport);
			} else {
				// standard pool stats
				out.startFormatSection("FORMAT_COLUMNS", "1 2");
				poolW.printValueAtPath(out, "Pool name", "name");
				poolW.printValueAtPath(out, "", null);
				out.endSection();
				out.startFormatSection("FORMAT_COLUMNS", "1 1 1");
				poolW.printValueAtPath(out, "Min", "minimumPoolSize_");
				poolW.printValueAtPath(out, "Max", "maximumPoolSize_");
				poolW.printValueAtPath(out, "Grow-as-needed", "growasneeded");
				out.endSection();
				out.startFormatSection("FORMAT_COLUMNS", "1 2");
				poolW.printValueAtPath(out, "Current size", "poolSize_");
				poolW.printValueAtPath(out, "Current active threads", "activeThreads");
				out.endSection();

				// match the previous stats with the actual compute number of threads
				if (pool_size != countThreads) {
					AnalyzerException e = new AnalyzerException("WASThreadPoolsBasic.Expected_{0}_total_threads_in_pool_{1}_but_found_{2}_threads", new Object[] { new Integer(pool_size), getIdentityString(), new Integer(countThreads)});
					logExceptionMessage("WASThreadPoolsBasic.Total_threads_count_mismatch", e, out);
				}
				if (hungThreadDetectionEnabled) {
					out.printField("Number of threads currently suspected of being \"hung\" in this pool", countHungThreads);
				} else {
					out.printLiteral("Hung thread detection is not enabled for this pool");
				}
				
				// detailed info for each worker thread 
				for (int i=0; i<threadPoolWorkers.size(); i++) {
					OneThreadPoolWorker otpw = (OneThreadPoolWorker)threadPoolWorkers.get(i);
					try {
						out.printReport("Thread", otpw.produceReport(), "TAG_STANDOUT");
					} catch (Exception e) {
						logExceptionMessage("Thread", e, out);
					}
				}				
			}
			return out;
		}
	}

	/**
	 * Holds all the scan and report information for one thread in a thread pool.
	 */
	private class OneThreadPoolWorker {
		ObjectWrapper threadW;
		OneThreadPool oneThreadPool;
		JavaThread javaThread;
		boolean started;
		long elapsedTime;
		
		OneThreadPoolWorker(ObjectWrapper threadW, OneThreadPool oneThreadPool) {
			this.threadW = threadW;
			this.oneThreadPool = oneThreadPool;
			try {
				// Find the JavaThread object that corresponds to this ThreadPool worker.
				javaThread = allJavaThreads.getThreadFromObject(threadW.getJavaObjectValue());
			} catch (DTFJException e) {
				// This is not expected: all the threads in the pool are supposed to have a 
				// know correspondence to a Java thread.
				logExceptionMessage("WASThreadPoolsBasic.Found_a_thread_object_with_no_associated_JavaThread", e, null);
				// A null javaThread is the marker that getIdentityString() and produceReport()
				// test for.
				javaThread = null;
			}
		}
		OneThreadPoolWorker(JavaThread th) {
			// this object is used to format info for a "stray" JavaThread not associated with any thread pool.
			threadW = null;
			oneThreadPool = null;
			javaThread = th;
		}
		String getIdentityString() {
			if (javaThread != null) {
				return IdentityStringHelper.buildIdentString(javaThread);
			} else {
				StringBuffer buf = new StringBuffer();
				buf.append("(JavaThread not found) (");
				buf.append(IdentityStringHelper.buildIdentString(threadW.getParent()));
				buf.append(")");
				return buf.toString();
			}
		}
		void scan() {
			// Only pool workers are scanned; the stray-thread workers built in
			// NonPoolJavaThreads.produceReport() go straight to produceReport(). javaThread can be
			// null here, and the set then holds a null entry that never matches a real thread.
			if (oneThreadPool != null) {
				oneThreadPool.countThreads++;
				// Add this thread to the list of known per-pool threads. When processing is finished, this will 
				// help figuring out the list of threads not associated with any pool. 
				nonPoolJavaThreads.allPoolThreadsSet.add(javaThread);
			}
			
			try {
				// compute elapsed time for this thread, if possible
				ObjectWrapper startTimeW = threadW.getValueAtPath("startTime");
				long startTime = startTimeW.getLongValue();
				// A startTime of 0 means the worker has no current activity. The -1 below marks a
				// missing dump creation time (see initialize()). Example: a dump time of 1,000,500
				// and a startTime of 1,000,000 give 500 msec.
				if (startTime != 0) {
					started = true; 
					if (dumpCreationTime != 0) {
						elapsedTime = dumpCreationTime - startTime;
						if (elapsedTime>summaryStats.longestActiveThread) {
							summaryStats.longestActiveThread = elapsedTime;
						}
					} else {
						elapsedTime = -1;
					}
				} else {
					started = false;
				}
			} catch (Exception e) {
				started = false;
			}
			try {
				// check if this thread is hung (according to the worker's isHung field)
				boolean isHung = threadW.getValueAtPath("isHung").getBooleanValue();
				if (isHung) {
					summaryStats.totalHungThreadsByThread++;
					if (oneThreadPool != null) {
						oneThreadPool.countHungThreads++;
					}
					// add the JavaThread object (if any) to the list of hung threads for the global monitor
					theThreadMonitor.hungThreads.add(javaThread);
				}
			} catch (DTFJException e) {
				// this should not happen, unless the dump is severely damaged...  
			} 
		}
		IAnalysisReport produceReport() {
			IAnalysisReport out = WASThreadPoolsBasic.this.allocateSecondaryReport("poolWorker", javaThread);
			if (javaThread != null) {
				// standard header information
				OneJavaThread ojt = OneJavaThread.getInstance(getContext(), javaThread);
				ojt.printBasicInfo(out);
				OneWASThread owt = OneWASThread.getInstance(getContext(), javaThread);
				out.printReport(owt.produceReport());
				
				// general thread pool information (only if we know this thread belongs to a pool)
				if (oneThreadPool != null) {
					threadW.printValueAtPath(out, "threadNumber", "threadNumber");
					out.printIdent("This thread belongs to pool", oneThreadPool.getIdentityString());
					if (oneThreadPool.pool_overLimit > 0) {
						// the pool is currently over its configured limit
						out.startFormatSection("FORMAT_VERBATIM");
						out.printLiteral("This pool is currently over its allocation limit by ");
						out.printField("", oneThreadPool.pool_overLimit);
						out.printLiteral(" threads");
						out.endSection();
					}
				} else {
					// stating the obvious, but it can be useful...
					out.printLiteral("This thread does not belong to any known WAS thread pool");
				}

				// detailed information about what this thread is currently doing (under the hung-thread monitor's eye)
				if (threadW != null) {
					if (started) {
						// this thread has started processing a work item: report when the work item was started
						out.startFormatSection("FORMAT_COLUMNS", "2 1");
						threadW.printValueAtPath(out, "Hung thread detection is enabled; this thread started its current activity at", "startTime", LongTimestampWrapper.class.getName());
						out.startFormatSection("FORMAT_VERBATIM");
						out.printLiteral("(elapsed time: ");
						if (elapsedTime!=-1) {
							out.printField("Elapsed time", elapsedTime);
						} else {
							logExceptionMessage("Elapsed time", new DataUnavailable("WASThreadPoolsBasic.Cannot_compute_elapsed_time_because_of_missing_dump_creation_time"), out);
						}
						out.printLiteral(" msec)");
						out.endSection();
						out.endSection();
					}
					// is the thread reported as currently "hung" by the worker's isHung field?
					try {
						boolean isHung = threadW.getValueAtPath("isHung").getBooleanValue();
						if (isHung) {
							// the thread is reported as "suspicious" by the hung-threads-detection system 
							threadW.printValueAtPath(out, "isHung", "isHung");
							logMessage(IMessageLogger.LEVEL_DBDA_OBSERVATION_LOW, "WASThreadPoolsBasic.Thread_{0}_is_currently_considered_hung_by_the_hung_thread_monitoring_system", javaThread, out);
						}
					} catch (DTFJException e) {
						logExceptionMessage("isHung", e, out);
					} 
				} else {
					// this Java thread with no associated ThreadPool on the Java side may in fact be a 
					// ThreadPool$Worker that does not appear in any known pool.
					try {
						JavaObject obj = javaThread.getObject();
						ObjectWrapper w = ObjectWrapper.getInstance(getContext(), obj);
						if (w.isInstanceOf("com/ibm/ws/util/ThreadPool$Worker")) {
							logExceptionMessage("WASThreadPoolsBasic.This_thread_appears_to_be_a_thread_pool_worker,_but_does_not_appear_in_any_known_pool", new AnalyzerException("WASThreadPoolsBasic.Thread_{0}_appears_to_be_a_thread_pool_worker,_but_does_not_appear_in_any_known_pool", new Object[] { javaThread }), out);
						}
					} catch (DTFJException e) {
						// may be thrown if the JavaThread cannot be mapped to a JavaObject, 
						// something that cannot be fixed here anyway.
					}
				}

				// monitor and stack area information
				ojt.printMonitorInfo(out);
				ojt.printStackAreaInfo(out);
				try {
					OneImageThread oit = ojt.getAssociatedImageThread();
					oit.printStackAreaInfo(out);
				} catch (DTFJException e) {
					logExceptionMessage("Native stack area", e, out);
				}
				
				// Java and native stack frames
				ojt.printStackFramesInfo(out, 50);
				// This fetches the image thread again in its own try, so a failure in the
				// stack-area section does not suppress the native frames.
				try {
					OneImageThread oit = ojt.getAssociatedImageThread();
					oit.printStackFramesInfo(out, 50);
				} catch (DTFJException e) {
					logExceptionMessage("Native stack frames", e, out);
				}
			} else {
				// We could not find the JavaThread that corresponds to this WAS worker Thread... 
				// So, just report what is known from the ThreadPoolWorker object.
				out.printReport("Thread pool worker object (JavaThread not found)", threadW.produceReport());
			}
			return out;
		}
	}
	
	private InitializationHelper initializationHelper = new InitializationHelper(this) {
		public void initialize() throws DTFJException {
			// Created first because every scan below adds into summaryStats. allJavaThreads and
			// dumpCreationTime must also be set before allThreadPools.scan(), since each worker's
			// constructor and scan() read them.
			summaryStats = new SummaryStats();

			allJavaThreads = AllJavaThreads.getInstance(getContext(), getContext().getCurrentJavaRuntime());
			allImageThreads = AllImageThreads.getInstance(getContext(), getContext().getCurrentProcess());

			try {
				// A missing creation time is not fatal. The 0 stored here makes workers report
				// their elapsed time as unavailable.
				dumpCreationTime = getContext().getCurrentImage().getCreationTime();
			} catch (DTFJException e) {
				logExceptionMessage("Dump creation time", e, null);
				dumpCreationTime = 0;
			}
			allThreadPools = new AllThreadPools();
			theThreadMonitor = new TheThreadMonitor();
			nonPoolJavaThreads = new NonPoolJavaThreads();
			pureNativeThreads = new PureNativeThreads();
			deadlockDetector = new DeadlockDetector();

			// The scan order matters. Pool workers fill nonPoolJavaThreads.allPoolThreadsSet and
			// theThreadMonitor.hungThreads, and NonPoolJavaThreads.scan() fills
			// pureNativeThreads.knownAssociatedNativeThreadsSet. That is why all five holders are
			// constructed above before any scan runs.
			allThreadPools.scan();
			theThreadMonitor.scan();
			nonPoolJavaThreads.scan();
			pureNativeThreads.scan();
			deadlockDetector.scan();
		}
	};

	/**
	 * The fields used below stay null until initialization succeeds, so an initialization failure
	 * is logged and nothing else is printed.
	 */
	public void printSummary(IAnalysisReport out) {
		try {
			initializationHelper.checkInitialization();
		} catch (DTFJException e) {
			logExceptionMessage("WASThreadPoolsBasic.Error_during_initialization_of_the_WASThreadPoolsBasic_analyzer", e, out);
			return;
		}
		summaryStats.printSummary(out);
	}

	/**
	 * Same guard as printSummary(): each entry point checks initialization itself because either
	 * one can be called on its own.
	 */
	public void printDetails(IAnalysisReport out) {
		try {
			initializationHelper.checkInitialization();
		} catch (DTFJException e) {
			logExceptionMessage("WASThreadPoolsBasic.Error_during_initialization_of_the_WASThreadPoolsBasic_analyzer", e, out);
			return;
		}

		// the deadlock detector and the hang detection monitor
		out.printReport("Deadlock detector", deadlockDetector.produceReport(), "TAG_MAJORHEADING");
		out.printReport("Hung thread detection monitor", theThreadMonitor.produceReport(), "TAG_MAJORHEADING");
		
		// all the per-pool reports (one per pool)
		out.printReport(allThreadPools.produceReport());
		
		// all the unpooled threads (may be empty...)
		out.printReport("Threads not associated with a WAS thread pool", nonPoolJavaThreads.produceReport(), "TAG_MAJORHEADING");
		
		// all "interesting" native threads (usually an empty report)
		out.printReport("Native threads not associated with a Java thread", pureNativeThreads.produceReport(), "TAG_MAJORHEADING");
	}
	
	/**
	 * The summary is printed before the details, and both go through the same initialization
	 * check.
	 */
	public IAnalysisReport produceReport() {
		IAnalysisReport out = allocateReport(null);
		printEmbeddedReport(out, "Common WAS header information", WASHeader.class.getName(), getContext().getCurrentJavaRuntime(), "TAG_MAJORHEADING");
		out.startSection("Summary information", "TAG_MAJORHEADING");
		printSummary(out);
		out.endSection();
		out.startSection("Detailed information", "TAG_MAJORHEADING");
		printDetails(out);
		out.endSection();
		return out;
	}
}
