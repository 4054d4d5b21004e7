/*
 * Runs the WASVersion analyzer on the application server dump and on a plain Java dump, checking
 * that its XML report names a WAS runtime with version fields only for the first, and reports
 * false with no records for the second.
 */
package com.ibm.dtfj.analyzer.was;

import static com.ibm.dtfj.analyzer.was.WasDump.assertFields;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ibm.dtfj.analyzer.AnalyzerRun;

public class WASVersionTest {
	@Test
	public void platformAndVersionRecords() throws Exception {
		String report = WasDump.run("com.ibm.dtfj.analyzer.was.WASVersion");
		// The quotes appear as &quot; because assertFields matches the report's escaped text
		// literally.
		assertFields(report,
				"Is this a WAS runtime", "true",
				"WAS platform", "7.0.0.19",
				"Name", "&quot;IBM WebSphere Application Server&quot;",
				"Build level", "&quot;cf191132.09&quot;");
	}

	@Test
	public void aPlainJavaProcessIsNoApplicationServer() throws Exception {
		String report = AnalyzerRun.run("stubs/dumps/javacore1.xml", "com.ibm.dtfj.analyzer.was.WASVersion");
		assertFields(report, "Is this a WAS runtime", "false");
		assertTrue(report, report.contains("(no records found)"));
	}
}
