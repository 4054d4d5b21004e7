/*
 * Runs the memory analyzers on the memory.xml description, or on edited copies that
 * AnalyzerRun.variant makes by swapping texts in it, and checks the report each one writes. Most
 * tests go through text, which puts -format:text ahead of the given arguments; adding "analyze"
 * before an analyzer name gives its key=value form. The has helper looks for plain substrings,
 * while matches treats each expected line as a regular expression over the whole report.
 * rulesOnAFullDump writes its own dump to a temporary file with writeFullDump.
 * heapStatsExtendsTheHeapReport changes a JVM-wide system property, so it restores it in a finally
 * block.
 */
package com.ibm.dtfj.analyzer.jvm.memory;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.junit.Test;

import com.ibm.dtfj.analyzer.AnalyzerRun;

/**
 * The memory analyzers run from the dump analyzer's start on memory.xml: two loaders of one class,
 * heap and direct byte buffers, a cache held by a static field and a stack slot.
 */
public class MemoryAnalyzersTest {
	/**
	 * Also serves as the base for every variant, and its parent directory is the script directory
	 * that holds rules.sml.
	 */
	private static final String DUMP = AnalyzerRun.resource("/com/ibm/dtfj/analyzer/jvm/memory/memory.xml");
	/**
	 * Package prefix joined to the simple names of the analyzers under test.
	 */
	private static final String P = "com.ibm.dtfj.analyzer.jvm.memory.";

	/**
	 * The format option goes first and the caller's arguments follow in order, e.g.
	 * text("analyze", P + "DTFJMemory") runs with {"-format:text", "analyze", P + "DTFJMemory"}.
	 */
	private static String text(String... args) throws IOException {
		String[] all = new String[args.length + 1];
		all[0] = "-format:text";
		System.arraycopy(args, 0, all, 1, args.length);
		return AnalyzerRun.run(DUMP, all);
	}

	/**
	 * The failure message shows the missing part followed by the whole report.
	 */
	private static void has(String report, String... parts) {
		for (String part : parts) {
			assertTrue(part + " in\n" + report, report.contains(part));
		}
	}

	/**
	 * String.matches must match the whole report, so each line is wrapped in ".*" and "(?s)" lets
	 * dots cross newlines. Callers must escape dots, parentheses and other regex characters in the
	 * text they expect.
	 */
	private static void matches(String report, String... lines) {
		for (String line : lines) {
			assertTrue(line + " in\n" + report, report.matches("(?s).*" + line + ".*"));
		}
	}

	@Test
	public void dominatorsRetainWhatTheCacheReaches() throws Exception {
		// app.Cache 24 + its Object[3] 40 + two heap buffers 48 each + a direct buffer 56
		has(text(P + "AnalyzeDominators"), "VAR: main app.Main.main:3: app.Cache [2] 216",
				"app.Main.cache: app.Cache [2] 216");
	}

	@Test
	public void loadersGroupedByTheirClass() throws Exception {
		// bytecode 0x10 + 0x8, compiled 0x100; three classes in the two app/AppLoader loaders
		String r = text(P + "AnalyzeLoaders");
		// Two loaders of app/AppLoader hold the three classes between them, and one of them holds
		// two.
		has(r, "Total loaders: 2", "Max classes per loader: 2");
		// In the row, 280 is 24 + 256: the 0x10 + 0x8 bytecode bytes plus the 0x100 compiled bytes
		// from the comment above.
		matches(r, "app/AppLoader +2 +280 +24 +3\n");
	}

	@Test
	public void objectRootsFromStaticFieldAndStack() throws Exception {
		// The same two roots as in the dominator report, here each shown with the cache's 216
		// bytes.
		has(text(P + "AnalyzeObjects"), "app.Main.cache: app.Cache [1] 216", "@7ff008 3145728  obj ? app.Cache [1] 216");
	}

	@Test
	public void referencesCountThePopulation() throws Exception {
		String r = text(P + "AnalyzeReferences");
		// Each row after the "Total Population" heading is a count, a byte total and a class name.
		// The 2 direct buffers take 112 bytes, 56 each, and the 19 Class objects take 608 bytes,
		// 32 each.
		matches(r, "Total Population:.*\n +2 +112 +java\\.nio\\.DirectByteBuffer\n",
				"Total Population:.*\n +19 +608 +java\\.lang\\.Class\n");
		// objects 1032 + arrays in bytes: [C 24 and Object[3] 40
		has(r, "Heap size: 1096");
	}

	@Test
	public void byteBufferTotalsAndPageOverhead() throws Exception {
		// The native total is the 20971520-byte largest buffer plus 64 more. The 8192 bytes of
		// overhead equal two pages of 4096, one for each of the 2 direct buffers.
		has(text(P + "ByteBufferStats"), "Total Direct ByteBuffers Used: 2", "Largest Direct ByteBuffer (Bytes): 20971520",
				"Total native heap directly used by DirectByteBuffers: 20971584", "DirectByteBuffer Overhead (bytes): 8192",
				"Page size in Bytes: 4096", "Total Heap ByteBuffers Used: 2", "Total Heap Used (Bytes): 400");
	}

	@Test
	public void byteBufferStatsWithoutAPageSizeCountNoOverhead() throws Exception {
		// The pageSize field exactly as it is written in memory.xml.
		String pageSize = "<field name=\"pageSize\" signature=\"I\" modifiers=\"private static\" value=\"4096\"/>";
		// Replacing the field with nothing removes the page size, so no alignment overhead is
		// added, but the native space stays at 20971584.
		has(AnalyzerRun.run(AnalyzerRun.variant(DUMP, pageSize, ""), "-format:text", "analyze", P + "ByteBufferStats"),
				"totalDirectByteBufferAlignmentOverhead=0\n", "totalNativeSpace=20971584\n");
	}

	@Test
	public void countObjectsByClass() throws Exception {
		// The 2 heap buffers take 96 bytes, 48 each. The single Object[3] gives min, max and
		// average lengths of 3.
		has(text(P + "CountObjects"), "2 96 java/nio/HeapByteBuffer", "1 40 [Ljava/lang/Object; min 3 max 3 avg 3",
				"19 608 java/lang/Class", "Total classes: 8");
	}

	@Test
	public void memoryTotals() throws Exception {
		// objSize is the same 1096 that AnalyzeReferences reports as its heap size.
		has(text("analyze", P + "DTFJMemory"), "heapSize=3145728", "objSize=1096", "bytecodeSize=16", "compiledCodeSize=256");
	}

	@Test
	public void heapSummaryCountsObjectsAndArrays() throws Exception {
		// The 30 objects and 2 arrays give 1032 + 64 = 1096 bytes, which matches objSize above.
		has(text("analyze", P + "SummariseHeaps"), "countHeaps=1", "countObjects=30", "countArrays=2", "objectBytes=1032",
				"arrayBytes=64");
		has(text(P + "SummariseHeaps"), "Heap app heap:", "Total arrays: 2");
	}

	@Test
	public void heapByteTotalsAboveTwoGigabytes() throws Exception {
		// a 2 GB loader object and a 2 GB char array
		String big = AnalyzerRun.variant(DUMP, "<object id=\"0x200000\" class=\"app/AppLoader\"/>",
				"<object id=\"0x200000\" class=\"app/AppLoader\" size=\"0x80000000\"/>",
				"<array id=\"0x301200\" class=\"[C\" text=\"main\"/>", "<array id=\"0x301200\" class=\"[C\" text=\"main\" size=\"0x80000000\"/>");
		// Both analyzers run in one invocation, and each name is preceded by its own "analyze".
		String r = AnalyzerRun.run(big, "-format:text", "analyze", P + "SummariseHeaps", "analyze", P + "CountObjects");
		// Each regex skips six or seven lines after the analyzer's heading. With the loader at
		// 0x80000000 (2147483648) bytes, objectBytes drops the loader's earlier 24 of the 1032 and
		// becomes 2147483648 + 1008. arrayBytes is 2147483648 + 40, because the [C array's earlier
		// 24 bytes are replaced and the Object[3] keeps its 40. Both totals are larger than
		// Integer.MAX_VALUE, 2147483647.
		matches(r, "SummariseHeaps\n([^\n]*\n){6}  objectBytes=2147484656\n  arrayBytes=2147483688\n",
				"CountObjects\n([^\n]*\n){7}  objectBytes=2147484656\n  arrayBytes=2147483688\n");
	}

	@Test
	public void threadStacks() throws Exception {
		// Each frame line shows its index, class and method, JNI signature, and a line number in
		// parentheses.
		has(text(P + "PrintThreads"), "1: app/Cache.get (I)Ljava/lang/Object;(7)", "0: app/Main.main ([Ljava/lang/String;)V(3)",
				"Image thread : 0x21", "Current java thread: main");
	}

	@Test
	public void memoryMapMarksOverlaps() throws Exception {
		// .bss covers 0x2000 bytes (8 KB) and starts at 0x4000F000, inside .text (0x10000 bytes,
		// 64 KB, up to 0x4000FFFF), so it is marked *OVERLAP*. The .text line ends in spaces only,
		// with no marker.
		matches(text(P + "NativeMemoryMap"), "0x4000F000-0x40010FFF  \\(8 KB\\)   \"\\.bss\" +\\*OVERLAP\\*",
				"0x40000000-0x4000FFFF  \\(64 KB\\)   \"\\.text\" *\n");
	}

	@Test
	public void nativeMemoryLevels() throws Exception {
		// 73728 is 65536 + 8192, the 64 KB .text section plus the 8 KB .bss section of the memory
		// map.
		String fast = text(P + "NativeMemAnalysis_Fast");
		has(fast, "Libraries (bytes): 73728", "Java Heaps (bytes): 3145728", "Compiled methods (bytes): 256",
				"Bytecodes info omitted at this analysis level");
		// The standard level adds the 0x10 + 0x8 = 24 bytecode bytes of two methods but still
		// leaves out native pointers.
		has(text(P + "NativeMemAnalysis_Standard"), "Bytecodes for methods (bytes): 24",
				"Number of methods with non-null bytecodes: 2", "Native pointer info omitted");
	}

	@Test
	public void nativePointersFromTheHeapAreChecked() throws Exception {
		// NativePointers.properties names DirectByteBuffer.address: 0x900000 lies in the malloc region
		has(text(P + "NativeMemAnalysis_Extended"),
				"Known references: Reference type: java.nio.DirectByteBuffer (Reference count: 1 references)");
		// The pointer check names the DirectByteBuffer value that lies outside the valid ranges,
		// while the extended level only counts references of that type.
		has(text(P + "NativeMemAnalysis_CheckPointers"),
				"Potential invalid address reference outside valid ranges: java.nio.DirectByteBuffer: 0x06600000");
	}

	@Test
	public void heapStatsExtendsTheHeapReport() throws Exception {
		// The property key is the analyzer's full class name. With it set, the AllJavaHeaps helper
		// adds the heap statistics to its report.
		System.setProperty(P + "HeapStats", "enabled");
		try {
			has(text("com.ibm.dtfj.analyzer.helpers.AllJavaHeaps"), "Name: app heap", "Total Heap Objects Size: 1096");
		} finally {
			// Cleared even if the assertion fails, so tests that run later see the default.
			System.clearProperty(P + "HeapStats");
		}
	}

	@Test
	public void rulesOnASmallDump() throws Exception {
		// -scriptDir points at the folder of memory.xml so that the script rules.sml is found
		// there.
		String r = text("-scriptDir:" + new File(DUMP).getParent(), "rules.sml");
		has(r, "manyObjects = OK", "outOfMemory = FALSE", "lowMemory = FALSE", "threadsAbove10 = OK",
				"anyAbove10Mb = TRUE", "heapAbove10Mb = OK");
	}

	@Test
	public void rulesOnAFullDump() throws Exception {
		File dump = File.createTempFile("full", ".xml");
		try {
			// With 10001 objects and 11 threads the rules report manyObjects and threadsAbove10 as
			// TRUE, where the small dump gives OK.
			writeFullDump(dump, 10001, 11);
			String r = AnalyzerRun.run(dump.getPath(), "-format:text", "-scriptDir:" + new File(DUMP).getParent(), "rules.sml");
			has(r, "manyObjects = TRUE", "outOfMemory = TRUE", "lowMemory = TRUE", "threadsAbove10 = TRUE",
					"anyAbove10Mb = OK");
		} finally {
			// Deleted even when the run or an assertion fails.
			dump.delete();
		}
	}

	/** A dump whose heap section is filled by objects of 16 bytes, with the given numbers of objects and threads. */
	private static void writeFullDump(File file, int objects, int threads) throws IOException {
		Writer w = new FileWriter(file);
		try {
			// One loader class, java/lang/Object, with a 16-byte instance size. The section size
			// is objects * 16, so the objects fill it exactly, e.g. 10001 * 16 = 160016 bytes.
			w.write("<image systemType=\"Linux\" processorType=\"amd64\"><addressSpace id=\"0\">"
					+ "<process id=\"1\" pointerSize=\"64\"><runtime version=\"J2RE 1.6.0 IBM J9 2.4\">"
					+ "<loader><class name=\"java/lang/Object\" id=\"0x4000\" instanceSize=\"16\"/></loader>"
					+ "<heap name=\"full\"><section name=\"heap\" base=\"0x100000\" size=\"" + objects * 16 + "\"/>\n");
			// Objects sit back to back from 0x100000, e.g. i = 1 gives 0x100010 and i = 10000
			// gives 0x127100.
			for (int i = 0; i < objects; i++) {
				w.write("<object id=\"0x" + Long.toHexString(0x100000 + i * 16) + "\" class=\"java/lang/Object\"/>\n");
			}
			w.write("</heap>\n");
			// Every thread names the first heap object and the same state.
			for (int i = 0; i < threads; i++) {
				w.write("<thread name=\"t" + i + "\" object=\"0x100000\" state=\"0x5\"/>\n");
			}
			w.write("</runtime></process></addressSpace></image>\n");
		} finally {
			w.close();
		}
	}

	@Test
	public void referencesCountObjectsOfHeapsAfterAnEmptyHeap() throws Exception {
		// An empty heap goes before a second heap with two 16-byte Objects. The row of 2 objects
		// and 32 bytes shows that objects of a heap after an empty heap are still counted.
		matches(referencesOnAVariant("<thread name=\"main\"", "<heap name=\"empty\"/>"
				+ "<heap name=\"more\"><section name=\"more\" base=\"0x400000\" size=\"0x100\"/>"
				+ "<object id=\"0x400000\" class=\"java/lang/Object\"/><object id=\"0x400010\" class=\"java/lang/Object\"/>"
				+ "</heap><thread name=\"main\""), "Total Population:.*\n +2 +32 +java\\.lang\\.Object\n");
	}

	@Test
	public void referencesLabelEachHistogramRowWithItsRangesStart() throws Exception {
		// one soft reference, of age 2
		matches(referencesOnAVariant("<class name=\"char\"", "<class name=\"java/lang/ref/SoftReference\" id=\"0x4100\""
				+ " super=\"java/lang/Object\" instanceSize=\"32\"><field name=\"referent\" signature=\"Ljava/lang/Object;\"/>"
				+ "<field name=\"age\" signature=\"I\"/></class><class name=\"char\"",
				"<thread name=\"main\"", "<heap name=\"refs\"><section name=\"refs\" base=\"0x400000\" size=\"0x100\"/>"
				+ "<object id=\"0x400000\" class=\"java/lang/ref/SoftReference\"><field name=\"referent\" value=\"0x300200\"/>"
				+ "<field name=\"age\" value=\"2\"/></object></heap><thread name=\"main\""),
				"Soft reference ages:\n +<0 +0\n +0 +0\n +1 +0\n +2 +1\n");
	}

	/** The AnalyzeReferences report on memory.xml with each pair of texts replaced: a text, then what replaces it. */
	private static String referencesOnAVariant(String... replacements) throws IOException {
		// Arguments come in pairs, each an old text followed by its replacement in memory.xml.
		return AnalyzerRun.run(AnalyzerRun.variant(DUMP, replacements), "-format:text", P + "AnalyzeReferences");
	}
}
