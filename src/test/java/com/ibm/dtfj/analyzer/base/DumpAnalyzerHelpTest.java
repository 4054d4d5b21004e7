/*
 * Runs DumpAnalyzer.main with -help in the same JVM and checks the report file for two lines of
 * the option list. The VM exit is turned off so the test can read the file afterwards.
 */
package com.ibm.dtfj.analyzer.base;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DumpAnalyzerHelpTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void helpPrintsTheOptions() throws Exception {
		File out = tmp.newFile("help.xml");
		DumpAnalyzer.main(new String[] { "-help", "-format:xml", "-f:" + out, "-noTerminateVMOnSevereError" });
		String report = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		// The XML format escapes the angle brackets of an option's placeholder, so the text is
		// searched for in escaped form.
		assertTrue(report, report.contains("-runtimeID:&lt;id&gt;"));
		assertTrue(report, report.contains("-list                   - list the available standard analyzers"));
	}
}
