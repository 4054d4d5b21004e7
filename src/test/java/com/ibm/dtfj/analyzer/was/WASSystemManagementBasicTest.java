/*
 * Runs WASSystemManagementBasic on was70.xml and checks the server type, the number of servers
 * found by discovery, the message for a server with no synchronization object, the pid field and
 * the APPSERVER literal.
 */
package com.ibm.dtfj.analyzer.was;

import static com.ibm.dtfj.analyzer.was.WasDump.assertFields;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WASSystemManagementBasicTest {
	@Test
	public void adminServiceDiscoveryAndStatus() throws Exception {
		String report = WasDump.run("com.ibm.dtfj.analyzer.was.WASSystemManagementBasic");
		assertFields(report,
				"Server type", "&quot;APPLICATION_SERVER&quot;",
				"Number of servers contacted by the discovery system - including self (ServerInfo)", "1");
		assertTrue(report, report.contains("No synchronization object in this server (not a node agent?)"));
		assertFields(report, "pid", "&quot;4242&quot;");
		assertTrue(report, report.contains("<literal>APPSERVER</literal>"));
	}
}
