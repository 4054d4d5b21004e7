/*
 * Each analyzer of the jvm package is run end to end through Reports.text, which puts -format:text
 * before the given arguments, and its report is checked against assertHas regular expressions,
 * plus indexOf checks where order matters. Most tests share the APP and X86 descriptions. Others
 * run a variant of a description with one attribute text swapped, to reach a branch the plain
 * description does not. Rule tests run jvm-rules.sml through Reports.script and match one result
 * line per rule.
 */
package com.ibm.dtfj.analyzer.jvm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.ibm.dtfj.analyzer.jvm.Reports.assertHas;
import static com.ibm.dtfj.analyzer.jvm.Reports.script;
import static com.ibm.dtfj.analyzer.jvm.Reports.text;

import java.util.zip.CRC32;

import org.junit.Test;

import com.ibm.dtfj.analyzer.AnalyzerRun;

/**
 * The analyzers of com.ibm.dtfj.analyzer.jvm, each run from the dump analyzer's start on a dump description
 * (app.xml: a server's heap; x86.xml: a crashed 32-bit process; corrupt.xml: damaged data; jre142.xml).
 */
public class JvmAnalyzersTest {
	private static final String APP = AnalyzerRun.resource("/com/ibm/dtfj/analyzer/jvm/app.xml");
	private static final String X86 = AnalyzerRun.resource("/com/ibm/dtfj/analyzer/jvm/x86.xml");
	private static final String PKG = "com.ibm.dtfj.analyzer.jvm.";

	@Test
	public void headAndTailFrameTheNamedAnalyzer() throws Exception {
		String r = text(APP, "-head", "-tail", PKG + "Empty");
		assertHas(r, "Host name: app1",
				"Command line: java -Xint -verbose:gc -check:jni -Xmx32m -cp /srv/app.jar app.Server 8080",
				"Process ID: 777",
				"analysis=none",
				"Analyzers run:[\\s\\S]*analyzer: com.ibm.dtfj.analyzer.jvm.Empty:version: EXPERIMENTAL");
		// assertHas finds each pattern anywhere in the report, so order needs its own checks: the
		// -head header comes first, then the analyzer's line, then the statistics that -tail adds.
		assertTrue(r, r.indexOf("Host name: app1") < r.indexOf("analysis=none"));
		assertTrue(r, r.indexOf("analysis=none") < r.indexOf("Analysis Statistics"));
	}

	@Test
	public void printWalksImageProcessAndClassLoaders() throws Exception {
		String r = text(APP, PKG + "Print");
		assertHas(r, "command line: java -Xint",
				"process id: 777",
				"defines: class\\(app.NativeLib@@0x00005120\\)");
	}

	@Test
	public void printKeepsEachVmOptionInItsOwnRowWhenOneHasNoExtraInfo() throws Exception {
		// The variant drops the extra attribute from -Xmx64m only, so that option has no extra
		// info while -Xss512k keeps its own. The patterns require -Xmx64m to end its line and each
		// following option to start a new row.
		String r = text(AnalyzerRun.variant("stubs/dumps/javacore1.xml", "\"-Xmx64m\" extra=\"0x0\"", "\"-Xmx64m\""), PKG + "Print");
		assertHas(r, "\n\\s+option: -Xmx64m\\s*\n\\s+option: -Xss512k\\s+extra: 0x00000000\n",
				"\n\\s+option: -Dsun.java.command=demo.Main\\s+extra: 0x00000000\n\\s+Class loaders:\n");
	}

	@Test
	public void printClassloadersListsEachLoaderWithItsClasses() throws Exception {
		String r = text(APP, PKG + "PrintClassloaders");
		assertHas(r, "Classloader: java.lang.Object@0x00102010\\s+defines: class\\(app.Plugin@@0x00005230\\)",
				"Classloader: java.lang.Object@0x00102000\\s+defines: class\\(app.Server@@0x00005100\\)");
	}

	@Test
	public void printMonitorsShowsOwnersAndWaiters() throws Exception {
		String r = text(AnalyzerRun.resource("/com/ibm/dtfj/analyzer/jvm/deadlock/cycle.xml"), PKG + "PrintMonitors");
		assertHas(r, "Monitor: app/Account@0x106000\\s+ID: 0x00007000\\s+object: app.Account@0x00106000\\s+owner: teller-1");
	}

	@Test
	public void productsAreThePackagesAfterComIbm() throws Exception {
		// mq must come before websphere, separated only by white space.
		String r = text(APP, "analyze", PKG + "Products");
		assertHas(r, "Analyzer: com.ibm.dtfj.analyzer.jvm.Products\\s+mq\\s+websphere\\s");
	}

	@Test
	public void finalizableObjectsAreTheUnreferencedOnes() throws Exception {
		// AnalyzeFinalizers is named twice, and the patterns only need each count to appear at
		// least once.
		String r = text(APP, "analyze", PKG + "AnalyzeFinalizers", PKG + "AnalyzeFinalizers");
		assertHas(r, "totalFinalizers=2",
				"totalFinalizable=1",
				"Finalizable: app.Res@0x00108010");
		// app.Res@0x00108000 is held by app.Server's cache field, as
		// dumpClassesAndObjectsSelectByPattern checks, so it is not listed as finalizable.
		assertFalse(r, r.contains("Finalizable: app.Res@0x00108000"));
	}

	@Test
	public void bytecodesChecksumIsTheCrcOfEachMethodsBytes() throws Exception {
		String r = text(APP, PKG + "BytecodesChecksum");
		// The expected crc is computed here with CRC32 over the five bytes given for
		// app.Res.finalize()V, so the pattern holds whatever CRC32 yields. The size of 5 is the
		// length of that array.
		CRC32 crc = new CRC32();
		crc.update(new byte[] {0x2a, (byte) 0xb7, 0x00, 0x01, (byte) 0xb1});
		assertHas(r, "app.Res.method name: finalize\\(\\)V\\s+section: 0\\s+size: 5\\s+crc: " + crc.getValue(),
				"Number of methods: 3",
				"Number of non-null bytecode sections: 2");
	}

	@Test
	public void countFilesCountsFileJarAndZipObjects() throws Exception {
		String r = text(APP, PKG + "CountFiles");
		assertHas(r, "Number of java.io.FileInputStream: 2",
				"Number of java.util.jar.JarFile: 1",
				"Number of java.util.zip.ZipFile: 1");
	}

	@Test
	public void countSocketsCountsEachSocketClass() throws Exception {
		String r = text(APP, PKG + "CountSockets");
		assertHas(r, "Number of java.net.Socket: 1",
				"Number of java.net.PlainSocketImpl: 1",
				"Number of java.net.ServerSocket: 0");
	}

	@Test
	public void openSocketsPutsEachPortUnderItsHeading() throws Exception {
		String r = text(APP, PKG + "OpenSockets");
		// There is one socket row under the column heads, and then an instance count for each
		// socket family, zero included.
		assertHas(r, "Local port\\s+Remote port\\s+Address\\s+Object\\s+40001\\s+80\\s+192.168.0.1\\s+: java.net.PlainSocketImpl@0x00104100",
				"Details: java.net.Socket objects and subclasses:\\s+Number of instances: 1",
				"Details: java.net.DatagramSocket objects and subclasses:\\s+Number of instances: 0");
		// The ServerSocket heading must appear exactly once: the first and last index must be
		// equal and not -1.
		String server = "Details: java.net.ServerSocket objects";
		assertTrue(r, r.indexOf(server) >= 0 && r.indexOf(server) == r.lastIndexOf(server));
	}

	@Test
	public void crashAnalysisReportsTheFaultThreadAndItsCombinedStack() throws Exception {
		String r = text(X86, PKG + "CrashAnalysis");
		// The third pattern fixes the combined stack order: the native frame at sp 0x00020800, the
		// Java frame at 0x00020808, then jvm_call at 0x00020810, each 8 bytes further on.
		assertHas(r, "fault_eip: 0x10000123",
				"Thread count: 2",
				"Java thread name: main",
				"\\(native\\): ip=0x10000123/sp=0x00020800:  Java_app_Main_poke\\s+ip=Code: 0x10000123/sp=Stack: 0x00020800:  Name: Java_app_Main_poke\\s+"
				+ "\\(java  \\):[^\\n]*\\s+ip=Code: 0x10000123/sp=Stack: 0x00020808: location: app/Main.poke\\(line -2\\)\\s+"
				+ "\\(native\\):[^\\n]*\\s+ip=Code: 0x00402000/sp=Stack: 0x00020810:  Name: jvm_call");
	}

	@Test
	public void crashAnalysisGoesOnPastAnUnknownSignalName() throws Exception {
		// Without the signalName attribute the name prints as '?', and the report must still go on
		// to the fault address, the thread count and the fault thread.
		String r = text(AnalyzerRun.variant(X86, " signalName=\"SIGSEGV\"", ""), PKG + "CrashAnalysis");
		assertHas(r, "Signal name: \\?\n\\s+fault_eip: 0x10000123[\\s\\S]*Thread count: 2",
				"Fault thread information:\\s+Native thread name: 0x10");
	}

	@Test
	public void combinedStackExtensionJoinsOtherThreadReportsWhenEnabled() throws Exception {
		String key = PKG + "CombinedStack";
		String off = text(X86, PKG + "CrashAnalysis", PKG + "DumpReport");
		// The property is set only around the second run and is cleared in finally, so a failing
		// run cannot leave it set for later tests in the same JVM.
		System.setProperty(key, "enabled");
		String on;
		try {
			on = text(X86, PKG + "CrashAnalysis", PKG + "DumpReport");
		} finally {
			System.clearProperty(key);
		}
		// Both reports are cut at DumpReport's marker, so a Combined stack printed earlier by
		// CrashAnalysis in the same run is not counted.
		String marker = "Analyzer=com.ibm.dtfj.analyzer.jvm.DumpReport:";
		assertFalse(off, off.substring(off.indexOf(marker)).contains("Combined stack"));
		assertHas(on.substring(on.indexOf(marker)), "Combined stack[\\s\\S]*Name: jvm_call");
	}

	@Test
	public void dataCheckCountsCorruptAndUnavailableData() throws Exception {
		// The three counts must appear in this order, separated only by white space.
		String r = text(AnalyzerRun.resource("/com/ibm/dtfj/analyzer/jvm/corrupt.xml"), "analyze", PKG + "DataCheck");
		assertHas(r, "corruptData=2\\s+unavailableData=2\\s+otherErrors=0");
	}

	@Test
	public void dumpReportsDifferInTheirSections() throws Exception {
		String std = text(X86, PKG + "DumpReport");
		String fast = text(X86, PKG + "DumpReport_Fast");
		String ext = text(X86, PKG + "DumpReport_Extended");
		for (String r : new String[] {std, fast, ext}) {
			assertHas(r, "Command line: java.exe -Xmx16m app.Main",
					"Name: main \\(Object: java.lang.Thread@0x00105000\\)");
		}
		// Standard has environment variables, Fast drops them, and only Extended adds memory
		// regions.
		assertHas(std, "==== Environment Variables ====");
		assertFalse(fast, fast.contains("==== Environment Variables ===="));
		assertHas(ext, "==== Memory Regions ====\\s+Section: 0x00020000-0x000207FF[^\\n]*\\s+Base: 0x00020000-End: 0x000207FF");
		assertFalse(std, std.contains("==== Memory Regions ===="));
	}

	@Test
	public void dumpClassesAndObjectsSelectByPattern() throws Exception {
		// app/Server selects that class in slash form, and app.Plugin must not appear.
		String cls = text(APP, "-pattern:app/Server", PKG + "DumpClasses");
		assertHas(cls, "==== Class: class\\(app.Server@", "Name: cache=Value: app.Res@0x00108000");
		assertFalse(cls, cls.contains("app.Plugin"));
		// java/net/.*Impl matches PlainSocketImpl but not Socket, whose object must not appear.
		String obj = text(APP, "-pattern:java/net/.*Impl", PKG + "DumpObjects");
		assertHas(obj, "class: java/net/PlainSocketImpl@address: 0x00104100",
				"Name: localport=Value: 40001");
		assertFalse(obj, obj.contains("java/net/Socket@"));
		assertHas(text(APP, PKG + "DumpObjects"), "pattern not specified");
	}

	@Test
	public void scanClassLoadersFindsAClassDefinedTwice() throws Exception {
		String r = text(APP, PKG + "ScanClassLoaders");
		// app/Plugin is defined twice, as 0x00005130 under loader 0x00102000 and as 0x00005230
		// under 0x00102010, which gives a count of 1 class found more than once.
		assertHas(r, "Class: app/Plugin:\\s+ID: 0x00005130[^\\n]*0x00102000\\s+ID: 0x00005230[^\\n]*0x00102010",
				"Number of classes found more than once: 1",
				"ClassLoader:\\s+java.lang.Object@0x00102000\\s+Parent:");
	}

	@Test
	public void scanNativeStackMeasuresEachStack() throws Exception {
		String r = text(X86, PKG + "ScanNativeStack");
		// 2048 free bytes at 50 percent means thread 0x10's stack section spans 4096 bytes. Thread
		// 0x20, with 256 free, falls under the 512-byte mark and is the lowest.
		assertHas(r, "ID: 0x10\\s+Stack Section[^\\n]*\\s+Free bytes: 2048\\s+Free percent: 50",
				"Thread is within less than 512 bytes of the end of the stack for thread: 0x20",
				"Lowest number of free bytes: 256");
	}

	@Test
	public void scanNativeStackCommandsWalkAndDumpOneThread() throws Exception {
		// -threadID limits the run to 0x10. The walk goes from bp 0x00020800 to 0x00020810 and
		// stops at a null next base pointer.
		String walk = text(X86, "-threadID:0x10", "-command:walk", PKG + "ScanNativeStack");
		assertHas(walk, "Attempting stack walk starting at 0x00020800:\\s+Frame: 0\\s+bp: 0x00020800\\s+ip: 0x00401000\\s+"
				+ "Frame: 1\\s+bp: 0x00020810\\s+ip: 0x00402000\\s+Aborting walk - null next base pointer");
		assertFalse(walk, walk.contains("ID: 0x20"));
		// dump lists words from 0x00020800: the next bp 0x00020810, then ip 0x00401000, the same
		// pair the walk read.
		assertHas(text(X86, "-threadID:0x10", "-command:dump", PKG + "ScanNativeStack"),
				"0x00020800:\\s+0x00020810  \\|  0x00401000");
		assertHas(text(X86, "-threadID:0x20", "-command:dumptop", PKG + "ScanNativeStack"),
				"0x00030000:\\s+0xDEADBEEF");
		assertHas(text(X86, "-threadID:0x99", PKG + "ScanNativeStack"), "Image thread \"0x99\" not found");
	}

	@Test
	public void systemPropertiesAreReadFromTheSystemClass() throws Exception {
		// jre142.xml is handled by the jre142 variant of the analyzer, as its full name shows, yet
		// it yields the same property.
		assertHas(text(APP, PKG + "SystemProperties"), "Number of entries: 1 entries[\\s\\S]*Name: app.name=Value: shop");
		String r = text(AnalyzerRun.resource("/com/ibm/dtfj/analyzer/jvm/jre142.xml"), PKG + "SystemProperties");
		assertHas(r, "Analyzer full name: com.ibm.dtfj.analyzer.jvm.jre142.SystemProperties",
				"Name: app.name=Value: shop");
	}

	private static String rules(String dump) throws Exception {
		return script(dump, "/com/ibm/dtfj/analyzer/jvm/jvm-rules.sml");
	}

	@Test
	public void rulesOnAServerHeap() throws Exception {
		String r = rules(APP);
		assertHas(r, "websphere = TRUE",
				"mq = TRUE",
				"corrupt = OK",
				"finalizers = OK",
				"loaders10 = OK",
				"empty = OK");
	}

	@Test
	public void rulesOnDamagedData() throws Exception {
		// Damaged data makes dataCheck FATAL and the corrupt and unavailable rules TRUE, in line
		// with the counts that DataCheck reports.
		String r = rules(AnalyzerRun.resource("/com/ibm/dtfj/analyzer/jvm/corrupt.xml"));
		assertHas(r, "websphere = OK",
				"dataCheck = FATAL",
				"corrupt = TRUE",
				"unavailable = TRUE",
				"other = OK");
	}
}
