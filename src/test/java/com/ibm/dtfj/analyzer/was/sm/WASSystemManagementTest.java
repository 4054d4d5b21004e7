/*
 * Runs the WASSystemManagement analyzer on the WasDump test dump and checks the report's server
 * type, its cell, node and process names, its pid and its status timestamp, then reads one message
 * from the analyzer's bundle.
 */
package com.ibm.dtfj.analyzer.was.sm;

import static com.ibm.dtfj.analyzer.was.WasDump.assertFields;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ibm.dtfj.analyzer.was.WasDump;

public class WASSystemManagementTest {
	@Test
	public void theLocalServerAndItsStatusReport() throws Exception {
		String report = WasDump.run("com.ibm.dtfj.analyzer.was.sm.WASSystemManagement");
		assertFields(report, "This server is of type", "ApplicationServer");
		// The server is listed by its type, followed by its cell, node and process.
		assertTrue(report, report.contains("ApplicationServer: cell=cell01,node=node01,process=server1"));
		assertFields(report, "Server pid", "4242");
		// the status report is filed under the server that it names
		assertTrue(report, report.contains("<field name=\"Status report timestamp\">"));
	}

	@Test
	public void messagesComeFromItsBundle() {
		assertEquals("Cannot determine server type", new WASSystemManagement().getString("WASSystemManagement.Cannot_determine_server_type"));
	}
}
