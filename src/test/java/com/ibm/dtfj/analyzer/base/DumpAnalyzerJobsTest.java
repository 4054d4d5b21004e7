/*
 * Drives DumpAnalyzer.main end to end, mostly through AnalyzerRun.run, which adds the script
 * directory and a report file and reads the report back as a string. The tests cover the default
 * analysis, directories of zipped dumps, error reports, named analyzers and scripts, help and list
 * output, runtime selection, each output format, progress output, factory and reference-dump
 * options, the analyze API and a system-property switch. Most checks go through assertInOrder, so
 * what they prove is the order of sections in the report, not just their presence. Two tests start
 * a child JVM to read the exit code.
 */
package com.ibm.dtfj.analyzer.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.dtfj.analyzer.AnalyzerRun;
import com.ibm.dtfj.analyzer.internal.ProgressFile;

public class DumpAnalyzerJobsTest {
	/**
	 * A relative path, so these tests expect the working directory to hold stubs/dumps and
	 * 002_ibm/scripts, as AnalyzerRun's -scriptDir does.
	 */
	private static final String DUMP = "stubs/dumps/javacore1.xml";
	/**
	 * Resolved through the class path, unlike DUMP, so it works from any working directory.
	 */
	private static final String TWO_RUNTIMES = AnalyzerRun.resource("/com/ibm/dtfj/analyzer/base/tworuntimes.xml");
	private static final String CMDLINE = "com.ibm.dtfj.analyzer.jvm.cmdline.DTFJCommandLineBasic";
	private static final String EMPTY = "com.ibm.dtfj.analyzer.jvm.Empty";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each search starts just past the end of the previous match, so the parts must appear in the
	 * given order and must not overlap. For example, on report "ab" with parts "ab" then "b", the
	 * first match is at 0, at becomes 2, and "b" is not found from there, so the assertion fails.
	 */
	private static void assertInOrder(String report, String... parts) {
		int at = 0;
		for (String part : parts) {
			int next = report.indexOf(part, at);
			assertTrue("missing or out of order: " + part + "\n" + report, next >= 0);
			at = next + part.length();
		}
	}

	/**
	 * Every zip holds one entry, dump.xml, with DUMP's bytes, so each zipped dump analyzes to the
	 * same results. mkdirs creates nested parents such as sub/, which lets the directory test
	 * check that the scan goes below the top folder.
	 */
	private File zipOf(File zip) throws Exception {
		zip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("dump.xml"));
			out.write(Files.readAllBytes(Paths.get(DUMP)));
			out.closeEntry();
		}
		return zip;
	}

	@Test
	public void defaultAnalysisReportsTheDump() throws Exception {
		String report = AnalyzerRun.run(DUMP, "-format:text");
		assertTrue(report, report.contains("Command line: java -Xmx64m -Xss512k -cp /opt/demo/demo.jar demo.Main"));
		assertTrue(report, report.contains("No errors"));
	}

	@Test
	public void directoryAnalyzesEveryZippedDumpAndNotesLoneDmpFiles() throws Exception {
		File dir = tmp.newFolder("dumps");
		// One zip in a subfolder and one at the top level. c.dmp stands alone, while d.dmp sits
		// next to d.dmp.zip. The .dmp files are only 1000 zero bytes, because only their names and
		// neighbours matter here.
		File nested = zipOf(new File(dir, "sub/a.dmp.zip"));
		File top = zipOf(new File(dir, "b.dmp.zip"));
		File lone = new File(dir, "c.dmp");
		Files.write(lone.toPath(), new byte[1000]);
		File extracted = new File(dir, "d.dmp");
		Files.write(extracted.toPath(), new byte[1000]);
		zipOf(new File(dir, "d.dmp.zip"));

		// A directory passed as the dump name makes the analyzer look for dumps inside it.
		String report = AnalyzerRun.run(dir.getPath(), "-format:text", CMDLINE);
		assertTrue(report, report.contains("Start analysis of dump name: " + nested.getAbsolutePath()));
		assertTrue(report, report.contains("Start analysis of dump name: " + top.getAbsolutePath()));
		// d.dmp is analyzed through its zip, so no jextract note is expected for it, only for
		// c.dmp.
		assertTrue(report, report.contains("Start analysis of dump name: " + extracted.getAbsolutePath() + ".zip"));
		assertTrue(report, report.contains("Need to run jextract on file: " + lone.getAbsolutePath()));
		assertFalse(report, report.contains("Need to run jextract on file: " + extracted.getAbsolutePath()));
		// split with limit -1 keeps trailing empty strings, so the number of pieces minus one is
		// the number of occurrences. For example, "xpid=4242" splits into "x" and "", giving 1.
		// The three zips give one pid line each.
		assertEquals(report, 3, report.split("pid=4242", -1).length - 1);
	}

	@Test
	public void shortOrUnreadableDescriptionGivesTheErrorReport() throws Exception {
		File small = tmp.newFile("small.xml");
		// "<image/>" is 8 bytes, which is the length the error message quotes.
		Files.write(small.toPath(), "<image/>".getBytes("UTF-8"));
		String report = AnalyzerRun.run(small.getPath(), "-format:text");
		assertInOrder(report, "==== Errors ====", "has length 8 which is too short to be a dump", "Major problems");

		File garbage = tmp.newFile("garbage.xml");
		// new char[600] is all NUL characters; replacing them with 'x' gives 600 bytes. That is
		// long enough to pass the length check but cannot be read, so the report lists each
		// factory tried.
		Files.write(garbage.toPath(), new String(new char[600]).replace('\0', 'x').getBytes("UTF-8"));
		report = AnalyzerRun.run(garbage.getPath(), "-format:text");
		assertInOrder(report, "==== Errors ====", "Failed to build image with any factories",
				"Tried factory com.ibm.dtfj.image.j9.ImageFactory", "Tried factory com.ibm.dtfj.image.sov.ImageFactory");
	}

	@Test
	public void namedAnalyzersByClassAndScriptRunInTurn() throws Exception {
		// A class name and an .sml script can be mixed. Their results appear in command-line
		// order, each followed by its own output.
		String report = AnalyzerRun.run(DUMP, "-format:text", CMDLINE, "general.sml", EMPTY);
		assertInOrder(report, "Results from  Analyzer=" + CMDLINE, "pid=4242",
				"Results from  Analyzer=general.sml", "Command line: java -Xmx64m",
				"Results from  Analyzer=" + EMPTY, "analysis=none", "No errors");
	}

	@Test
	public void analyzeKeywordPrintsTheRawResultLines() throws Exception {
		// The analyze keyword before an analyzer name prints its raw result, one name=value pair
		// per line, indented two spaces.
		String report = AnalyzerRun.run(DUMP, "-format:text", "analyze", CMDLINE);
		assertInOrder(report, "Analyzer: " + CMDLINE, "  class=demo.Main", "  pid=4242", "  sigName=SIGSEGV", "  sigNo=11");
	}

	/** The exit code needs a JVM of its own (the one running this test): main ends it with System.exit. */
	@Test
	public void missingAnalyzerIsReportedWithRcMinus10() throws Exception {
		File out = tmp.newFile("missing.txt");
		// Starts the same java executable with the test's class path. -noTerminateVMOnSevereError
		// is left out, so main ends the child VM with its return code.
		Process p = new ProcessBuilder(ProcessHandle.current().info().command().get(),
				"-cp", System.getProperty("java.class.path"), DumpAnalyzer.class.getName(), DUMP,
				"-scriptDir:002_ibm/scripts", "-logFile:" + tmp.newFile("log.txt"), "-format:text", "-f:" + out,
				"com.example.NoSuchAnalyzer", EMPTY).redirectErrorStream(true).redirectOutput(tmp.newFile("console.txt")).start();
		// A process exit status keeps only the low eight bits, so -10 is observed as 246, which
		// -10 & 0xff computes.
		assertEquals(-10 & 0xff, p.waitFor());
		String report = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		assertTrue(report, report.contains("Missing analyzer: com.example.NoSuchAnalyzer"));
		// The missing analyzer stops the run before EMPTY, so EMPTY's analysis=none line is never
		// written.
		assertFalse(report, report.contains("analysis=none"));
	}

	@Test
	public void missingReferenceDumpEndsWithRcMinus10() throws Exception {
		// A reference dump that does not exist is severe enough to end the VM with the same code.
		Process p = new ProcessBuilder(ProcessHandle.current().info().command().get(),
				"-cp", System.getProperty("java.class.path"), DumpAnalyzer.class.getName(), DUMP,
				"-scriptDir:002_ibm/scripts", "-logFile:" + tmp.newFile("log.txt"), "-format:text",
				"-f:" + tmp.newFile("refdump.txt"), "-refDump:stubs/dumps/none.sdff", EMPTY)
				.redirectErrorStream(true).redirectOutput(tmp.newFile("console.txt")).start();
		assertEquals(-10 & 0xff, p.waitFor());
	}

	@Test
	public void helpShowsEachNamedAnalyzersHelp() throws Exception {
		// Passing "-help" in the dump position gives the general help first, then the help of each
		// analyzer named after it.
		String report = AnalyzerRun.run("-help", "-format:text", "general.sml", CMDLINE);
		assertInOrder(report, "-progressFile:<name>", "Default analyzer: general.sml",
				"Help for analyzer: general.sml", "The default analysis: the analyzers marked \"Start Here\"",
				"Help for analyzer: " + CMDLINE);
	}

	@Test
	public void listGivesTheHelpOfEveryAnalyzer() throws Exception {
		String report = AnalyzerRun.run("-list", "-format:text");
		// With no analyzer named, -list prints the help of all analyzers and needs no dump.
		assertInOrder(report, "Analyzer help:", "Analyzer: com.ibm.dtfj.analyzer.jvm.Header",
				"Analyzer: com.ibm.dtfj.analyzer.jvm.DumpReport", "Analyzer: general.sml");
		assertFalse(report, report.contains("Missing analyzer"));
		// every analyzer that -list offers runs when it is named
		List<String> named = new ArrayList<String>();
		// The analyzer names come from the lines starting "help " in help.sml; substring(5) drops
		// that prefix, so "help general.sml" gives "general.sml". They are then run together on a
		// WAS description in the default XML format. The test checks that none of them reports an
		// unimplemented call or a failed cast.
		for (String line : Files.readAllLines(Paths.get("002_ibm/scripts/help.sml"))) {
			if (line.startsWith("help ")) {
				named.add(line.substring(5));
			}
		}
		report = AnalyzerRun.run(AnalyzerRun.resource("/com/ibm/dtfj/analyzer/was/was70.xml"), named.toArray(new String[0]));
		assertFalse(report, report.contains("is not implemented") || report.contains("cannot be cast"));
	}

	@Test
	public void headAndTailFrameTheNamedAnalyzers() throws Exception {
		// -head adds the Header analyzer before the named ones, and -tail adds the Trailer with
		// its statistics after them.
		String report = AnalyzerRun.run(DUMP, "-format:text", "-head", "-tail", EMPTY);
		assertInOrder(report, "Analyzer=com.ibm.dtfj.analyzer.jvm.Header", "Process ID: 4242",
				"Analyzer=" + EMPTY, "Analyzer=com.ibm.dtfj.analyzer.jvm.Trailer", "Analysis Statistics");
	}

	@Test
	public void runtimeIdChoosesOneOrEveryRuntime() throws Exception {
		String args = "com.ibm.dtfj.analyzer.helpers.AllJVMInitArgs";
		// Without -runtimeID only the first runtime, 0.0.0, is analyzed, so the second runtime's
		// -Xmx16m must not appear.
		String report = AnalyzerRun.run(TWO_RUNTIMES, "-format:text", args);
		assertInOrder(report, "found 2 runtimes in this image", "Results from Runtime=0.0.0", "-Xmx32m");
		assertFalse(report, report.contains("-Xmx16m"));

		report = AnalyzerRun.run(TWO_RUNTIMES, "-format:text", "-runtimeID:0.0.1", args);
		assertInOrder(report, "Results from Runtime=0.0.1", "-Xmx16m");
		assertFalse(report, report.contains("-Xmx32m"));

		// "*" runs the analyzers on every runtime, in ID order.
		report = AnalyzerRun.run(TWO_RUNTIMES, "-format:text", "-runtimeID:*", args);
		assertInOrder(report, "Results from Runtime=0.0.0", "-Xmx32m", "Results from Runtime=0.0.1", "-Xmx16m");

		// An unknown ID gives a message in the report instead of results.
		report = AnalyzerRun.run(TWO_RUNTIMES, "-format:text", "-runtimeID:0.0.7", args);
		assertTrue(report, report.contains("Did not find a valid runtime for runtime ID 0.0.7"));
	}

	@Test
	public void eachFormatRendersTheReport() throws Exception {
		// Each row holds a format name, then two texts that must appear in that order in its
		// report.
		String[][] formats = {
				{ "text", "==== Analysis results ====", "    analysis=none" },
				{ "html", "<html>", "<h1>Analysis results</h1>" },
				{ "html-isa", "<div class=\"reports\">", "<h1>Analysis results</h1>" },
				{ "xml", "<reports>", "<report title=\"Analysis results\"" },
				{ "raw", "Analysis results", "analysis=none\n-----" },
				{ "string", "Analysis results: ", "Analyzer version=EXPERIMENTAL" } };
		for (String[] f : formats) {
			String report = AnalyzerRun.run(DUMP, "-format:" + f[0], EMPTY);
			assertInOrder(f[0] + ": " + report, f[1], f[2]);
		}
	}

	@Test
	public void progressGoesToTheReportOrToAProgressFile() throws Exception {
		// -progress collects the progress messages into the report's System.out section, around
		// each analyzer's start and end.
		String report = AnalyzerRun.run(DUMP, "-format:text", "-progress", EMPTY);
		assertInOrder(report, "==== System.out ====", "Initializing ", "Starting " + EMPTY, "Ending " + EMPTY);

		File progress = tmp.newFile("progress.bin");
		// -progressFile writes progress to a binary file instead. The ProgressFile reader sees the
		// run as ended, finds the dump name stored as an absolute path, and finds the last step
		// recorded as the analyzer name plus ":analyze".
		AnalyzerRun.run(DUMP, "-progressFile:" + progress, CMDLINE);
		ProgressFile reader = new ProgressFile(progress);
		assertFalse("the analysis has ended", reader.waitForData());
		assertEquals(new File(DUMP).getAbsolutePath(), reader.getDumpName());
		assertEquals(CMDLINE + ":analyze", reader.getStepName());
		reader.close();

		File small = tmp.newFile("small.xml");
		Files.write(small.toPath(), "<image/>".getBytes("UTF-8"));
		File failed = tmp.newFile("failed.bin");
		// Even when the dump cannot be read, the progress file is left in its ended state, so a
		// reader waiting on it does not hang.
		AnalyzerRun.run(small.getPath(), "-progressFile:" + failed, CMDLINE);
		reader = new ProgressFile(failed);
		assertFalse("the failed analysis has ended", reader.waitForData());
		reader.close();
	}

	/** A copy of the description under a new name: the analyzer keeps the last image read under its file name. */
	@Test
	public void factoryOptionsChooseTheImageReaders() throws Exception {
		File copy = new File(tmp.getRoot(), "sov-read.xml");
		Files.copy(Paths.get(DUMP), copy.toPath());
		// -factory picks the sov reader for the main dump, and -refDump adds a reference dump read
		// with the j9 factory named by -refDumpFactory. The report names the reference dump
		// exactly as it was given, relative path included.
		String report = AnalyzerRun.run(copy.getPath(), "-format:text", "-factory:com.ibm.dtfj.image.sov.ImageFactory",
				"-refDump:stubs/dumps/sov142.sdff", "-refDumpFactory:com.ibm.dtfj.image.j9.ImageFactory",
				"com.ibm.dtfj.analyzer.jvm.DumpReport");
		assertInOrder(report, "Start analysis of dump name: " + copy.getAbsolutePath(),
				"Start analysis of dump name: stubs/dumps/sov142.sdff", "Native Stack Area: 0x007FE000-0x007FEFFF",
				"*fixed-up* (0x007FF000/0x00001000)", "No errors");

		// A reference dump that is not found is reported as an error, and the named analyzer does
		// not run.
		report = AnalyzerRun.run(DUMP, "-format:text", "-refDump:stubs/dumps/none.sdff", EMPTY);
		assertInOrder(report, "==== Errors ====", "File not found stubs/dumps/none.sdff");
		assertFalse(report, report.contains("analysis=none"));
	}

	@Test
	public void analyzeApiReturnsTheHtmlReport() throws Exception {
		// The options and analyzer names go in one space-separated string, with the script
		// directory passed separately. The result is returned as a string in the html-isa layout
		// rather than written to a file.
		String report = DumpAnalyzer.analyze(DUMP, "-logFile:" + tmp.newFile("api.log") + " " + CMDLINE, "002_ibm/scripts");
		assertTrue(report, report.startsWith("<div class=\"reports\">"));
		assertInOrder(report, "<h1>Analysis results</h1>", "Analyzer=" + CMDLINE, "pid=4242", "<h1>Errors</h1>", "No errors");
	}

	@Test
	public void systemPropertyEnablesAReportExtension() throws Exception {
		String crash = "com.ibm.dtfj.analyzer.jvm.CrashAnalysis";
		String dumpReport = "com.ibm.dtfj.analyzer.jvm.DumpReport";
		// Without the property, DumpReport adds no combined stack section.
		String report = AnalyzerRun.run(DUMP, "-format:text", crash, dumpReport);
		assertFalse(report, report.contains("Combined stack"));
		// main runs in this JVM, so it sees the property. The finally block clears it so that
		// later tests in the same JVM get the default report.
		System.setProperty("com.ibm.dtfj.analyzer.jvm.CombinedStack", "enabled");
		try {
			report = AnalyzerRun.run(DUMP, "-format:text", crash, dumpReport);
		} finally {
			System.clearProperty("com.ibm.dtfj.analyzer.jvm.CombinedStack");
		}
		assertInOrder(report, "==== Java Threads ====", "Combined stack (Java and native frames interleaved)",
				"Name: raise", "location: demo/Main.run(Main.java:12)", "Name: javaProtectedThreadProc");
	}
}
