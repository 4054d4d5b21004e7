/*
 * Drives the shell's da command through ShellRun and splits the printed output to check results
 * for each context. The cases are which context the analyzer runs on, how -runtimeID options are
 * passed through, the help text built from the analyzer's own descriptions, and the output when an
 * analyzer throws.
 */
package com.ibm.java.diagnostics.idde.da.commands;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.dtfj.analyzer.jvm.deadlock.Deadlock;
import com.ibm.jvm.dtfjview.ShellRun;

import org.junit.Test;

/**
 * The viewer's 'da' command, run from the command shell on a description with two runtimes: only the 1.6 one
 * (context 0) holds a deadlock.
 */
public class DAPluginRunnerTest {

	private static final String DUMP = "/viewer/two-runtimes.xml";

	@Test
	public void runsTheAnalyzerOnTheSelectedContextOnly() throws Exception {
		String out = ShellRun.run(DUMP, false, "da jvm.deadlock.Deadlock", "context 1", "da jvm.deadlock.Deadlock");
		// Splits at the first "*1 :"; everything before it belongs to the run on context 0 and
		// everything after to the run on context 1.
		String first = out.substring(0, out.indexOf("*1 :"));
		String second = out.substring(out.indexOf("*1 :"));
		assertTrue(out, first.matches("(?s).*Analysis completed in [0-9,]+ ms.*"));
		assertFalse(out, out.contains("Cannot format report"));
		assertTrue(out, first.contains("Deadlock cycle detected") && first.contains("lockA"));
		assertTrue(out, second.contains("No deadlocks") && !second.contains("Deadlock cycle detected"));
	}

	@Test
	public void analyzerOptionsPassThrough() throws Exception {
		String out = ShellRun.run(DUMP, false, "da jvm.deadlock.Deadlock -runtimeID:*",
				"da jvm.deadlock.Deadlock -runtimeID:9.9.9");
		// Text from the first "Analysis completed" on must hold no cycle, while the whole output
		// must hold one; with -runtimeID:9.9.9 the second run is expected to find none.
		String second = out.substring(out.indexOf("Analysis completed"));
		assertFalse(out, out.contains("Cannot format report"));
		assertTrue(out, out.contains("Deadlock cycle detected"));
		assertFalse(out, second.contains("Deadlock cycle detected"));
	}

	@Test
	public void helpShowsTheAnalyzersDescriptions() throws Exception {
		Deadlock analyzer = new Deadlock();
		String out = ShellRun.run(DUMP, false, "da jvm.deadlock.Deadlock", "help jvm.deadlock.Deadlock");
		// Only text after the last " ms" is searched, so the help output is checked apart from the
		// analysis run printed before it.
		String help = out.substring(out.lastIndexOf(" ms"));
		assertTrue(out, help.contains("jvm.deadlock.Deadlock  - " + analyzer.getShortDescription()));
		assertTrue(out, help.contains(analyzer.getLongDescription()));
	}

	@Test
	public void aFailingAnalyzerGivesTheCommandException() throws Exception {
		// The trailing context command shows that the shell still reads input after the analyzer
		// has thrown.
		String out = ShellRun.run(DUMP, false, "da " + FailingAnalyzer.class.getName(), "context");
		assertTrue(out, out.contains("java.lang.IllegalStateException: no version"));
		assertTrue(out, out.contains(MessageTypeDABridge.ERROR_COMMAND_FAILED.getMessage(FailingAnalyzer.class.getName())));
		assertFalse(out, out.contains("Analysis completed"));
		// the shell goes on
		assertTrue(out, out.contains("2 : <corrupt context>"));
	}
}
