package com.ibm.dtfj.analyzer.internal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.ibm.dtfj.analyzer.AnalyzerRun;

/** The .sml language, through a small script in this package's test resources. */
public class ScriptLanguageTest {
	private static final String SCRIPTS = "-scriptDir:"
			+ new File(AnalyzerRun.resource("/com/ibm/dtfj/analyzer/internal/branches.sml")).getParent();

	@Test
	public void branchesReportsAndTerminate() throws Exception {
		String report = AnalyzerRun.run("stubs/dumps/javacore1.xml", "-format:text", SCRIPTS, "branches.sml");
		int jit = report.indexOf("jit branch taken");
		int other = report.indexOf("else branch taken");
		int header = report.indexOf("Dump name: ");
		assertTrue(report, jit > 0 && other > jit && header > other);
		assertFalse(report, report.contains("jit else taken"));
		assertFalse(report, report.contains("wrong branch taken"));
		assertFalse(report, report.contains("after terminate"));
		assertTrue(report, report.contains("No errors"));
	}

	@Test
	public void theScriptsRawResultGivesTheTerminateCode() throws Exception {
		String report = AnalyzerRun.run("stubs/dumps/javacore1.xml", "-format:text", SCRIPTS, "analyze", "branches.sml");
		assertTrue(report, report.contains("  endLine=18\n  errors=0\n  rc=1"));
	}
}
