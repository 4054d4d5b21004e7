package com.ibm.dtfj.analyzer.was;

import static com.ibm.dtfj.analyzer.was.WasDump.field;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.dtfj.analyzer.AnalyzerRun;

/** WASBasicInfo and the sections that its secondary analyzers write, on the WebSphere 7.0 description. */
public class WASBasicInfoTest {
	private static String report;

	@BeforeClass
	public static void runOnce() throws Exception {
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
		assertTrue(report, report.contains(field("Server name", "&quot;server1&quot;")));
		assertFalse(report, report.contains("WARNING_Analyzer_WASBasicInfo"));
		assertTrue(report, report.contains(field("java.home", "/opt/IBM/WebSphere/AppServer/java/jre")));
	}

	@Test
	public void securitySection() {
		assertTrue(report, report.contains(field("Global security enabled", "&quot;true&quot;")));
		assertTrue(report, report.contains(field("Application security enabled", "&quot;false&quot;")));
		assertTrue(report, report.contains(field("WebSphere Java2 security enabled", "true")));
	}

	@Test
	public void traceSection() {
		assertTrue(report, report.contains(field("Ring buffer size", "8192")));
		assertTrue(report, report.contains(field("Trace entries currently in the ring buffer", "100")));
		assertTrue(report, report.contains(field("Current trace specification", "*=info:com.ibm.ws.webcontainer.*=all")));
	}

	@Test
	public void webContainerSection() {
		assertTrue(report, report.contains(field("Number of servlets (excluding JSPs)", "2")));
		assertTrue(report, report.contains(field("Number of JSP pages", "1")));
		assertTrue(report, report.contains(field("Number of HTTP sessions", "2")));
	}

	@Test
	public void ejbContainerSection() {
		assertTrue(report, report.contains(field("Number of EJB homes defined", "1")));
		assertTrue(report, report.contains(field("Number of session beans", "1")));
	}

	@Test
	public void webServicesSection() {
		assertTrue(report, report.contains(field("Number of Axis2 configurations", "1")));
		assertTrue(report, report.contains(field("Number of Axis2 operations in progresss", "1")));
	}

	@Test
	public void defaultScriptReportsItOnAnApplicationServerOnly() throws Exception {
		String was = AnalyzerRun.run(AnalyzerRun.resource(WasDump.WAS70));
		assertTrue(was, was.contains("type=\"com.ibm.dtfj.analyzer.was.WASBasicInfo\""));
		String plain = AnalyzerRun.run("stubs/dumps/javacore1.xml");
		assertTrue(plain, plain.contains("type=\"com.ibm.dtfj.analyzer.jvm.DumpReport\""));
		assertFalse(plain, plain.contains("type=\"com.ibm.dtfj.analyzer.was.WASBasicInfo\""));
	}
}
