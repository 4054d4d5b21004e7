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
		assertTrue(r, r.contains("  -Xint\n  -verbose=class\n  -verbose=gc\n  class=app.Server\n  pid=4711\n  sigName=SIGABRT\n  sigNo=6\n"));
		assertFalse(r, r.contains("-port"));
	}

	@Test
	public void checkAndVerboseListTheirOptionValues() throws Exception {
		assertTrue(analyze("DTFJCommandLineCheck").contains("DTFJCommandLineCheck\n  jni\n\n"));
		assertTrue(analyze("DTFJCommandLineVerbose").contains("DTFJCommandLineVerbose\n  class\n  gc\n\n"));
	}

	@Test
	public void rulesFollowTheOptionsGiven() throws Exception {
		assertHas(script(DUMP, "/com/ibm/dtfj/analyzer/jvm/cmdline/cmdline-rules.sml"), "basic = OK", "jit = FALSE",
				"checkJNI = TRUE", "checkNABounds = FALSE", "verboseClass = TRUE", "verboseGC = TRUE", "verboseJNI = FALSE");
	}
}
