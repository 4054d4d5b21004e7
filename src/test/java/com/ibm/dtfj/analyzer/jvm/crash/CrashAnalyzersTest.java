/*
 * The two failure analyzers are run on segv.xml, and the crash rules on segv.xml and on app.xml.
 * DTFJGeneralFailure also runs on a variant whose library keeps only the section that holds the
 * top frame, to check that the failing library is still found.
 */
package com.ibm.dtfj.analyzer.jvm.crash;

import static org.junit.Assert.assertTrue;
import static com.ibm.dtfj.analyzer.jvm.Reports.assertHas;
import static com.ibm.dtfj.analyzer.jvm.Reports.script;

import org.junit.Test;

import com.ibm.dtfj.analyzer.AnalyzerRun;

/** The failure analyzers on segv.xml: SIGSEGV with the top frame in libcrash.so. */
public class CrashAnalyzersTest {
	private static final String DUMP = AnalyzerRun.resource("/com/ibm/dtfj/analyzer/jvm/crash/segv.xml");

	@Test
	public void failureGivesTheSignal() throws Exception {
		String r = AnalyzerRun.run(DUMP, "-format:text", "analyze", "com.ibm.dtfj.analyzer.jvm.crash.DTFJFailure");
		// The signal name and number follow the analyzer name, one indented line each.
		assertTrue(r, r.contains("DTFJFailure\n  signalName=SIGSEGV\n  signalNumber=11\n"));
	}

	@Test
	public void generalFailureNamesTheLibraryOfTheTopFrame() throws Exception {
		String r = AnalyzerRun.run(DUMP, "-format:text", "analyze", "com.ibm.dtfj.analyzer.jvm.crash.DTFJGeneralFailure");
		assertTrue(r, r.contains("failingLibrary=/opt/app/libcrash.so\n  signalName=SIGSEGV\n  signalNumber=11\n"));
		assertTrue(r, r.contains("Possible failure detected in module /opt/app/libcrash.so"));
		// a library of one section, the .text that holds the top frame
		String data = "<section name=\".data\" base=\"0x7f0000002000\" size=\"0x1000\"/>";
		// Replacing the .data section element with an empty string removes it from the
		// description.
		r = AnalyzerRun.run(AnalyzerRun.variant(DUMP, data, ""), "-format:text", "analyze", "com.ibm.dtfj.analyzer.jvm.crash.DTFJGeneralFailure");
		assertTrue(r, r.contains("failingLibrary=/opt/app/libcrash.so\n  signalName=SIGSEGV\n"));
	}

	@Test
	public void rulesAreTrueOnlyForASignal() throws Exception {
		String rules = "/com/ibm/dtfj/analyzer/jvm/crash/crash-rules.sml";
		assertHas(script(DUMP, rules), "failure = TRUE", "general = TRUE");
		// app.xml has no signal, so both rules give OK rather than TRUE.
		assertHas(script(AnalyzerRun.resource("/com/ibm/dtfj/analyzer/jvm/app.xml"), rules), "failure = OK", "general = OK");
	}
}
