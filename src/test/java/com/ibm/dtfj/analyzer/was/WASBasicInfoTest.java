/*
 * Runs WASBasicInfo once on was70.xml and keeps the XML report for all tests. Each test checks one
 * section through WasDump.assertFields, which looks for the exact field markup, so string values
 * appear with &quot; escapes while numbers and some flags appear bare. The last test runs the
 * default script, with no analyzer names, on was70.xml and on a plain javacore description. It
 * checks that WASBasicInfo appears only for the application server, while the plain dump gets
 * DumpReport.
 */
package com.ibm.dtfj.analyzer.was;

import static com.ibm.dtfj.analyzer.was.WasDump.assertFields;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.dtfj.analyzer.AnalyzerRun;

/** WASBasicInfo and the sections that its secondary analyzers write, on the WebSphere 7.0 description. */
public class WASBasicInfoTest {
	/**
	 * Filled once before any test and only read afterwards.
	 */
	private static String report;

	@BeforeClass
	public static void runOnce() throws Exception {
		// The run is static, so the whole class shares one run of the analyzer.
		report = WasDump.run("com.ibm.dtfj.analyzer.was.WASBasicInfo");
	}

	@Test
	public void headingsPointToTheSpecializedAnalyzersOnWAS70() {
		assertTrue(report, report.contains("Security subsystem (use the specialized WASSecurity analyzer for more details)"));
		assertTrue(report, report.contains("System Management subsystem (see section below or use the specialized WASSystemManagement analyzer for more details)"));
	}

	@Test
	public void embedsTheHeaderAndAcceptsTheVersion() {
		assertTrue(report, report.contains("WAS Header information"));
		assertFields(report, "Server name", "&quot;server1&quot;");
		// No version warning means the analyzer accepts WebSphere 7.0.0.19.
		assertFalse(report, report.contains("WARNING Analyzer WASBasicInfo"));
		assertFields(report, "java.home", "/opt/IBM/WebSphere/AppServer/java/jre");
	}

	@Test
	public void securitySection() {
		assertFields(report,
				"Global security enabled", "&quot;true&quot;",
				"Application security enabled", "&quot;false&quot;",
				"WebSphere Java2 security enabled", "true");
	}

	@Test
	public void traceSection() {
		assertFields(report,
				"Ring buffer size", "8192",
				"Trace entries currently in the ring buffer", "100",
				"Current trace specification", "*=info:com.ibm.ws.webcontainer.*=all");
	}

	@Test
	public void webContainerSection() {
		assertFields(report,
				"Number of servlets (excluding JSPs)", "2",
				"Number of JSP pages", "1",
				"Number of HTTP sessions", "2");
	}

	@Test
	public void ejbContainerSection() {
		assertFields(report,
				"Number of EJB homes defined", "1",
				"Number of session beans", "1");
	}

	@Test
	public void webServicesSection() {
		assertFields(report,
				"Number of Axis2 configurations", "1",
				"Number of Axis2 operations in progresss", "1");
	}

	@Test
	public void defaultScriptReportsItOnAnApplicationServerOnly() throws Exception {
		// With no analyzer arguments, AnalyzerRun uses the default script.
		String was = AnalyzerRun.run(AnalyzerRun.resource(WasDump.WAS70));
		assertTrue(was, was.contains("type=\"com.ibm.dtfj.analyzer.was.WASBasicInfo\""));
		String plain = AnalyzerRun.run("stubs/dumps/javacore1.xml");
		assertTrue(plain, plain.contains("type=\"com.ibm.dtfj.analyzer.jvm.DumpReport\""));
		assertFalse(plain, plain.contains("type=\"com.ibm.dtfj.analyzer.was.WASBasicInfo\""));
	}
}
