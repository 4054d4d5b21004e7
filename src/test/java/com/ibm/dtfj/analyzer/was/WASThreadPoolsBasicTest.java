/*
 * Runs WASThreadPoolsBasic on was70.xml and on a variant, and checks pool counts, hung threads and
 * deadlocks. The variant edits the second pool's maximum and size so that it goes past 150% of its
 * maximum.
 */
package com.ibm.dtfj.analyzer.was;

import static com.ibm.dtfj.analyzer.was.WasDump.assertFields;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ibm.dtfj.analyzer.AnalyzerRun;

public class WASThreadPoolsBasicTest {
	@Test
	public void poolsWorkersHungAndDeadlockedThreads() throws Exception {
		String report = WasDump.run("com.ibm.dtfj.analyzer.was.WASThreadPoolsBasic");
		// The 3 allocated threads are well under the 15 allowed across both pools.
		assertFields(report,
				"Number of WAS thread pools", "2",
				"Number of pool threads currently allocated", "3",
				"Number of pool threads allowed before exceeding maximum configured pool sizes", "15",
				"Number of Java threads not in a WAS thread pool", "2",
				"Number of native threads not associated with a Java thread", "1",
				"Oldest currently-active thread (msec)", "700000");
		// WebContainer : 0 is hung; it and WebContainer : 1 wait for each other's lock (found from both locks)
		assertFields(report, "Number of threads currently suspected of being &quot;hung&quot; in this pool", "1");
		assertTrue(report, report.contains("is currently considered hung") && report.contains("WebContainer : 0"));
		assertFields(report, "Number of deadlocks detected", "2");
		assertTrue(report, report.contains("Hung thread detection is not enabled for this pool"));
	}

	@Test
	public void aPoolAtTwiceItsMaximumCountsOverOneAndAHalfTimes() throws Exception {
		// The second pool's fields exactly as they are written in was70.xml.
		String second = "<field name=\"maximumPoolSize_\" value=\"5\"/><field name=\"growasneeded\" value=\"true\"/>"
				+ "<field name=\"poolSize_\" value=\"1\"/>";
		// the second pool: 4 threads where 2 are allowed, so 1 beyond 1.5 times the maximum
		String dump = AnalyzerRun.variant(AnalyzerRun.resource(WasDump.WAS70), second,
				second.replace("\"5\"", "\"2\"").replace("\"1\"", "\"4\""));
		assertFields(AnalyzerRun.run(dump, "com.ibm.dtfj.analyzer.was.WASThreadPoolsBasic"),
				"Number of threads currently in pools that are at over 150% the maximum pool size", "1");
	}
}
