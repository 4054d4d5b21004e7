/*
 * Runs all ten sample analyzers together once on was70.xml and keeps one XML report. Each test
 * cuts out its analyzer's section with the of helper and checks fields there, so one sample's
 * fields cannot satisfy another's test.
 */
package com.ibm.dtfj.analyzer.was.samples;

import static com.ibm.dtfj.analyzer.was.WasDump.assertFields;
import static com.ibm.dtfj.analyzer.was.WasDump.field;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.dtfj.analyzer.was.WasDump;

/** The sample analyzers, run together once on the WebSphere 7.0 description (two pools: 2 of max 10, 1 of max 5). */
public class SamplesTest {
	private static final String P = "com.ibm.dtfj.analyzer.was.samples.";
	private static String report;

	@BeforeClass
	public static void runOnce() throws Exception {
		// Ten names: the hello world analyzer, the base pool sample, then samples 1 to 8 in slots
		// 2 to 9.
		String[] names = new String[10];
		names[0] = P + "HelloWorldAnalyzer";
		names[1] = P + "WASThreadPoolsSample";
		for (int i = 1; i <= 8; i++) {
			names[i + 1] = P + "WASThreadPoolsSample" + i;
		}
		report = WasDump.run(names);
	}

	/**
	 * WasDump.results takes the report from this analyzer's heading to the next heading. The
	 * heading ends with a quote, so "WASThreadPoolsSample" does not also match
	 * "WASThreadPoolsSample1".
	 */
	private static String of(String analyzer) {
		return WasDump.results(report, P + analyzer);
	}

	@Test
	public void helloWorld() {
		assertTrue(report, of("HelloWorldAnalyzer").contains("<literal>Hello World</literal>"));
		assertTrue(report, of("HelloWorldAnalyzer").contains("Analyzer: com.ibm.dtfj.analyzer.was.samples.HelloWorldAnalyzer  Version: EXPERIMENTAL"));
	}

	@Test
	public void sample() {
		String r = of("WASThreadPoolsSample");
		assertFields(r,
				"Name", "&quot;ORB.thread.pool&quot;",
				"Total number of Java threads", "5",
				"Total number of native threads", "6");
	}

	@Test
	public void sample1() {
		String r = of("WASThreadPoolsSample1");
		// The maximums of the two pools, 10 and 5.
		assertFields(r, "Max size", "10", "Max size", "5");
		// The list is printed as a HashMap's toString, whose text after "@" varies, so only the
		// prefix is checked.
		assertTrue(r, r.contains("<field name=\"List of Threads\">java.util.HashMap@"));
	}

	@Test
	public void sample2() {
		String r = of("WASThreadPoolsSample2");
		assertFields(r, "Number of thread pools", "2");
		assertTrue(r, r.contains("<section name=\"Thread Pool\" tag=\"TAG_STANDOUT\">"));
	}

	@Test
	public void sample3() {
		// the print group lists the pool's other fields
		String r = of("WASThreadPoolsSample3");
		assertFields(r,
				"activeThreads", "2",
				"growasneeded", "true");
	}

	@Test
	public void sample4() {
		String r = of("WASThreadPoolsSample4");
		assertFields(r,
				"Number of entries", "2",
				"Thread", "com.ibm.ws.util.ThreadPool$Worker@0x002026C0");
	}

	@Test
	public void sample5() {
		String r = of("WASThreadPoolsSample5");
		assertFields(r,
				"Thread name", "&quot;WebContainer : 1&quot;",
				"Start time", "1699999300000");
	}

	@Test
	public void sample6() {
		String r = of("WASThreadPoolsSample6");
		// 3 is the 2 + 1 current threads of the two pools, and 15 is their maximums 10 + 5.
		assertFields(r,
				"Current number of pool threads", "3",
				"Maximum possible number of pool threads", "15");
	}

	@Test
	public void sample7() {
		// written for WAS 6.1: it warns on 7.0 and goes on
		String r = of("WASThreadPoolsSample7");
		assertFields(r, "Server name", "&quot;server1&quot;");
		// The warning appears in this sample's own section, and the count still follows it.
		assertTrue(r, r.contains("WARNING Analyzer WASThreadPoolsBasic is not designed for use with WAS version 7.0.0.19"));
		assertFields(r, "Current number of pool threads", "3");
	}

	@Test
	public void sample8() {
		// 3 of 15 possible threads is under the 80% threshold
		String r = of("WASThreadPoolsSample8");
		assertFields(r, "Maximum possible number of pool threads", "15");
		// 3 of 15 is 20%.
		assertFalse(r, r.contains("more than 80% of all possible threads"));
	}
}
