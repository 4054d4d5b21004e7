package com.ibm.dtfj.analyzer.was;

import static com.ibm.dtfj.analyzer.was.WasDump.field;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WASThreadIDsTest {
	@Test
	public void idsFromWorkerArraysAndThreadLocalMaps() throws Exception {
		String report = WasDump.run("com.ibm.dtfj.analyzer.was.WASThreadIDs");
		// a pool worker keeps its ID in wsThreadLocals[index], main in its ThreadLocalMap
		assertTrue(report, report.contains(field("Thread name", "WebContainer : 0")));
		assertTrue(report, report.contains(field("WAS thread ID", "0x0000001A")));
		assertTrue(report, report.contains(field("Thread name", "main")));
		assertTrue(report, report.contains(field("WAS thread ID", "0x00000001")));
		assertFalse(report, report.contains("Signal Dispatcher"));
	}
}
