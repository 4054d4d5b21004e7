package com.ibm.dtfj.analyzer.was;

import static com.ibm.dtfj.analyzer.was.WasDump.assertFields;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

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
	}
}
