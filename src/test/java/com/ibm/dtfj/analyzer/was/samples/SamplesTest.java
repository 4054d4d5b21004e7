package com.ibm.dtfj.analyzer.was.samples;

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
		String[] names = new String[10];
		names[0] = P + "HelloWorldAnalyzer";
		names[1] = P + "WASThreadPoolsSample";
		for (int i = 1; i <= 8; i++) {
			names[i + 1] = P + "WASThreadPoolsSample" + i;
		}
		report = WasDump.run(names);
	}

	private static String of(String analyzer) {
		return WasDump.results(report, P + analyzer);
	}

	@Test
	public void helloWorld() {
		assertTrue(report, of("HelloWorldAnalyzer").contains("<literal>Hello World</literal>"));
	}

	@Test
	public void sample() {
		String r = of("WASThreadPoolsSample");
		assertTrue(r, r.contains(field("Name", "&quot;ORB.thread.pool&quot;")));
		assertTrue(r, r.contains(field("Total number of Java threads", "5")));
		assertTrue(r, r.contains(field("Total number of native threads", "6")));
	}

	@Test
	public void sample1() {
		String r = of("WASThreadPoolsSample1");
		assertTrue(r, r.contains(field("Max size", "10")) && r.contains(field("Max size", "5")));
		assertTrue(r, r.contains("<field name=\"List of Threads\">java.util.HashMap@"));
	}

	@Test
	public void sample2() {
		String r = of("WASThreadPoolsSample2");
		assertTrue(r, r.contains(field("Number of thread pools", "2")));
		assertTrue(r, r.contains("<section name=\"Thread Pool\" tag=\"TAG_STANDOUT\">"));
	}

	@Test
	public void sample3() {
		// the print group lists the pool's other fields
		String r = of("WASThreadPoolsSample3");
		assertTrue(r, r.contains(field("activeThreads", "2")));
		assertTrue(r, r.contains(field("growasneeded", "true")));
	}

	@Test
	public void sample4() {
		String r = of("WASThreadPoolsSample4");
		assertTrue(r, r.contains(field("Number of entries", "2")));
		assertTrue(r, r.contains(field("Thread", "com.ibm.ws.util.ThreadPool$Worker@0x002026C0")));
	}

	@Test
	public void sample5() {
		String r = of("WASThreadPoolsSample5");
		assertTrue(r, r.contains(field("Thread name", "&quot;WebContainer : 1&quot;")));
		assertTrue(r, r.contains(field("Start time", "1699999300000")));
	}

	@Test
	public void sample6() {
		String r = of("WASThreadPoolsSample6");
		assertTrue(r, r.contains(field("Current number of pool threads", "3")));
		assertTrue(r, r.contains(field("Maximum possible number of pool threads", "15")));
	}

	@Test
	public void sample7() {
		// written for WAS 6.1: it warns on 7.0 and goes on
		String r = of("WASThreadPoolsSample7");
		assertTrue(r, r.contains(field("Server name", "&quot;server1&quot;")));
		assertTrue(r, r.contains("WARNING_Analyzer_WASThreadPoolsBasic_is_not_designed_for_use_with_WAS_version_7.0.0.19"));
		assertTrue(r, r.contains(field("Current number of pool threads", "3")));
	}

	@Test
	public void sample8() {
		// 3 of 15 possible threads is under the 80% threshold
		String r = of("WASThreadPoolsSample8");
		assertTrue(r, r.contains(field("Maximum possible number of pool threads", "15")));
		assertFalse(r, r.contains("more than 80% of all possible threads"));
	}
}
