/*
 * Runs the WASWebServices analyzer on the WasDump test dump and checks three things: the counts of
 * service definitions and operations in progress, the per-application configuration summary and
 * the service path it lists. A second test reads one message from the analyzer's bundle.
 */
package com.ibm.dtfj.analyzer.was.webservices;

import static com.ibm.dtfj.analyzer.was.WasDump.assertFields;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ibm.dtfj.analyzer.was.WasDump;

public class WASWebServicesTest {
	@Test
	public void configurationServicesAndOperationsInProgress() throws Exception {
		String report = WasDump.run("com.ibm.dtfj.analyzer.was.webservices.WASWebServices");
		assertFields(report,
				"Total number of AxisService definitions", "1",
				"Total number of Operations in progress", "1");
		assertTrue(report, report.contains("Summary of Configuration [DefaultApplication/DefaultWebApplication.war]"));
		// The path's parts are joined with " :: ", and the last part is in {namespace}local form.
		assertTrue(report, report.contains("[DefaultApplication/DefaultWebApplication.war :: EchoServiceGroup :: EchoService :: {http://demo}echo]"));
		assertFields(report, "Number of OperationContexts", "1");
	}

	@Test
	public void messagesComeFromItsBundle() {
		assertEquals("Error reading AxisService", new WASWebServices().getString("WASWebServices.Error_reading_AxisService"));
	}
}
