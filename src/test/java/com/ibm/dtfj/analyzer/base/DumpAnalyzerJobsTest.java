package com.ibm.dtfj.analyzer.base;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ibm.dtfj.analyzer.AnalyzerRun;

public class DumpAnalyzerJobsTest {
	@Test
	public void defaultAnalysisReportsTheDump() throws Exception {
		String report = AnalyzerRun.run("stubs/dumps/javacore1.xml", "-format:text");
		assertTrue(report, report.contains("Command line: java -Xmx64m -Xss512k -cp /opt/demo/demo.jar demo.Main"));
		assertTrue(report, report.contains("No errors"));
	}
}
