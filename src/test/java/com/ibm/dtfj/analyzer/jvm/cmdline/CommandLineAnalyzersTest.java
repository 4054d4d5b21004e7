/*
 * The command-line analyzers are run on java.xml in analyze mode, checking the options each picks
 * from the JVM command line and the results of the cmdline rules script. Two tests edit the
 * command line with AnalyzerRun.variant, putting an option just before the main class or at the
 * very end, to check where an option's value stops.
 */
package com.ibm.dtfj.analyzer.jvm.cmdline;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.ibm.dtfj.analyzer.jvm.Reports.assertHas;
import static com.ibm.dtfj.analyzer.jvm.Reports.script;

import org.junit.Test;

import com.ibm.dtfj.analyzer.AnalyzerRun;

/** The command-line analyzers on java.xml (-Xint -verbose:class -verbose:gc -check:jni ... app.Server -port 8080). */
public class CommandLineAnalyzersTest {
	private static final String DUMP = AnalyzerRun.resource("/com/ibm/dtfj/analyzer/jvm/cmdline/java.xml");

	private static String analyze(String name) throws Exception {
		return AnalyzerRun.run(DUMP, "-format:text", "analyze", "com.ibm.dtfj.analyzer.jvm.cmdline." + name);
	}

	@Test
	public void basicPicksJvmOptionsMainClassPidAndSignal() throws Exception {
		String r = analyze("DTFJCommandLineBasic");
		// Program arguments after the main class, such as -port 8080, must not appear, and
		// -verbose:class must show as -verbose=class.
		assertTrue(r, r.contains("  -Xint\n  -verbose=class\n  -verbose=gc\n  class=app.Server\n  pid=4711\n  sigName=SIGABRT\n  sigNo=6\n"));
		assertFalse(r, r.contains("-port"));
	}

	@Test
	public void checkAndVerboseListTheirOptionValues() throws Exception {
		assertTrue(analyze("DTFJCommandLineCheck").contains("DTFJCommandLineCheck\n  jni\n\n"));
		assertTrue(analyze("DTFJCommandLineVerbose").contains("DTFJCommandLineVerbose\n  class\n  gc\n\n"));
	}

	/** A plain -verbose or -check, before the main class or last on the line, has no value: not the next word. */
	@Test
	public void aPlainOptionGivesNoValue() throws Exception {
		String[][] cases = { { "Verbose", "  class\n  gc\n" }, { "Check", "  jni\n" } };
		for (String[] c : cases) {
			// The plain option is placed in two spots: just before app.Server, and after 8080,
			// where the closing quote of the attribute ends the line.
			String option = " -" + c[0].toLowerCase();
			String[] variants = { AnalyzerRun.variant(DUMP, "app.jar app.Server", "app.jar" + option + " app.Server"),
					AnalyzerRun.variant(DUMP, " 8080\"", " 8080" + option + "\"") };
			for (String variant : variants) {
				String r = AnalyzerRun.run(variant, "-format:text", "analyze",
						"com.ibm.dtfj.analyzer.jvm.cmdline.DTFJCommandLine" + c[0]);
				// The expected values match those of the unedited line, so the plain option adds
				// nothing, and app.Server must not be read as its value.
				assertTrue(r, r.contains("DTFJCommandLine" + c[0] + "\n" + c[1]));
				assertFalse(r, r.contains("  app.Server\n"));
			}
		}
	}

	@Test
	public void rulesFollowTheOptionsGiven() throws Exception {
		// Each rule's result follows from the options given: jni, class and gc are TRUE, while
		// nabounds and jni verbose are FALSE.
		assertHas(script(DUMP, "/com/ibm/dtfj/analyzer/jvm/cmdline/cmdline-rules.sml"), "basic = OK", "jit = FALSE",
				"checkJNI = TRUE", "checkNABounds = FALSE", "verboseClass = TRUE", "verboseGC = TRUE", "verboseJNI = FALSE");
	}

	/** An option last before the main class: its value ends at the blank, not at the next '-'. */
	@Test
	public void rulesSeeTheOptionLastBeforeTheMainClass() throws Exception {
		String[][] cases = { { "-verbose:stack", "verboseStack = TRUE" }, { "-check:nabounds", "checkNABounds = TRUE" } };
		for (String[] c : cases) {
			// The option is inserted just before app.Server, so only a value that stops at the
			// blank leaves the rule TRUE.
			String copy = AnalyzerRun.variant(DUMP, "app.jar app.Server", "app.jar " + c[0] + " app.Server");
			assertHas(script(copy, "/com/ibm/dtfj/analyzer/jvm/cmdline/cmdline-rules.sml"), c[1]);
		}
	}
}
