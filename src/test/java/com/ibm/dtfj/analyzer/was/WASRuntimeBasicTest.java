/*
 * Runs WASRuntimeBasic on was70.xml and checks the counts of deployed applications and modules,
 * including those not started. It then checks the order of names in the report by their positions.
 */
package com.ibm.dtfj.analyzer.was;

import static com.ibm.dtfj.analyzer.was.WasDump.assertFields;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WASRuntimeBasicTest {
	@Test
	public void applicationsAndModulesWithTheirStates() throws Exception {
		String report = WasDump.run("com.ibm.dtfj.analyzer.was.WASRuntimeBasic");
		assertFields(report,
				"Number of deployed Enterprise Applications", "2",
				"Number of deployed Enterprise Applications not started", "1",
				"Number of deployed WAR modules not started", "1",
				"Number of deployed EJB modules", "1");
		// the EJB module is listed under its application, before the next application
		int app = report.indexOf("&quot;DefaultApplication&quot;");
		int ejb = report.indexOf("&quot;Increment.jar&quot;");
		int next = report.indexOf("&quot;ivtApp&quot;");
		// If any name is missing, indexOf gives -1 and one of the comparisons fails, so this also
		// proves all three are present.
		assertTrue(report, app > 0 && app < ejb && ejb < next);
	}
}
