/*
 * Runs branches.sml through AnalyzerRun and checks the order of its output and its raw result.
 * Variants are built by swapping one line of the script, written into a temporary script
 * directory, to check a parse error and a line ending in a comment.
 */
package com.ibm.dtfj.analyzer.internal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.dtfj.analyzer.AnalyzerRun;

/** The .sml language, through a small script in this package's test resources. */
public class ScriptLanguageTest {
	private static final String BRANCHES = AnalyzerRun.resource("/com/ibm/dtfj/analyzer/internal/branches.sml");
	/**
	 * The script directory is the resource folder, so branches.sml is found by its plain name.
	 */
	private static final String SCRIPTS = "-scriptDir:" + new File(BRANCHES).getParent();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs branches.sml with one line replaced, from a temporary script directory, and gives its raw result. */
	private String runBranchesWith(String line, String replacement) throws Exception {
		String script = new String(Files.readAllBytes(Paths.get(BRANCHES)), "UTF-8");
		// The line must appear followed by a newline, so only a whole line matches and is
		// replaced.
		assertTrue(script.contains(line + "\n"));
		Files.write(new File(tmp.getRoot(), "variant.sml").toPath(),
				script.replace(line + "\n", replacement + "\n").getBytes("UTF-8"));
		// The analyze keyword gives the script's raw result, which includes its error count.
		return AnalyzerRun.run("stubs/dumps/javacore1.xml", "-format:text", "-scriptDir:" + tmp.getRoot(),
				"analyze", "variant.sml");
	}

	@Test
	public void branchesReportsAndTerminate() throws Exception {
		String report = AnalyzerRun.run("stubs/dumps/javacore1.xml", "-format:text", SCRIPTS, "branches.sml");
		int jit = report.indexOf("jit branch taken");
		int other = report.indexOf("else branch taken");
		int header = report.indexOf("Dump name: ");
		// jit > 0 also proves the text is present. Both branch messages must come before the
		// header output.
		assertTrue(report, jit > 0 && other > jit && header > other);
		assertFalse(report, report.contains("jit else taken"));
		assertFalse(report, report.contains("wrong branch taken"));
		assertFalse(report, report.contains("after terminate"));
		assertTrue(report, report.contains("No errors"));
	}

	@Test
	public void theScriptsRawResultGivesTheTerminateCode() throws Exception {
		String report = AnalyzerRun.run("stubs/dumps/javacore1.xml", "-format:text", SCRIPTS, "analyze", "branches.sml");
		// The raw result gives the line the script ended on, its error count, and rc=1 from its
		// terminate.
		assertTrue(report, report.contains("  endLine=18\n  errors=0\n  rc=1"));
	}

	@Test
	public void stateWithoutANameIsAParseError() throws Exception {
		// A bare state keyword is a parse error: it is reported and counted as errors=1.
		String report = runBranchesWith("print after terminate", "state");
		assertTrue(report, report.contains("No name on state"));
		assertTrue(report, report.contains("  errors=1\n"));
	}

	@Test
	public void lineEndingInAnEmptyCommentParses() throws Exception {
		// A trailing // with nothing after it still parses, with no errors.
		String report = runBranchesWith("import com.ibm.dtfj.analyzer.jvm.Header", "import com.ibm.dtfj.analyzer.jvm.Header //");
		assertTrue(report, report.contains("  errors=0\n"));
	}
}
