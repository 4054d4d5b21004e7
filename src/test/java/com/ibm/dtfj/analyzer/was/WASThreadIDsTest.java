/*
 * Runs WASThreadIDs on was70.xml in XML form and checks the WAS thread IDs of a pool worker and of
 * main. It checks that Signal Dispatcher gets no entry, then runs the analyzer again in text form
 * to check that the ID and the system thread ID share one line.
 */
package com.ibm.dtfj.analyzer.was;

import static com.ibm.dtfj.analyzer.was.WasDump.assertFields;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ibm.dtfj.analyzer.AnalyzerRun;

public class WASThreadIDsTest {
	@Test
	public void idsFromWorkerArraysAndThreadLocalMaps() throws Exception {
		String report = WasDump.run("com.ibm.dtfj.analyzer.was.WASThreadIDs");
		// a pool worker keeps its ID in wsThreadLocals[index], main in its ThreadLocalMap
		assertFields(report,
				"Thread name", "WebContainer : 0",
				"WAS thread ID", "0x0000001A",
				"Thread name", "main",
				"WAS thread ID", "0x00000001");
		assertFalse(report, report.contains("Signal Dispatcher"));
		// A second run on the same description, this time with text output.
		String text = AnalyzerRun.run(AnalyzerRun.resource(WasDump.WAS70), "-format:text", "com.ibm.dtfj.analyzer.was.WASThreadIDs");
		assertTrue(text, text.contains("WAS thread ID: 0x0000001A System thread ID"));
	}
}
