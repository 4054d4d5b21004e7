/*
 * Runs helper analyzers, named by their full class names, on helpers.xml in text format and checks
 * that expected lines appear in each report. The last test opens the description directly through
 * OpenDump and reads OneImage's counts before and after a second runtime scan.
 */
package com.ibm.dtfj.analyzer.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

import com.ibm.dtfj.analyzer.AnalyzerRun;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.internal.OpenDump;

/**
 * The helper beans run from the dump analyzer's start on helpers.xml. The beans whose parent is the
 * process or the address space (environment, libraries, memory regions, native threads) are reached
 * through the dump report that embeds them.
 */
public class HelperBeansTest {
	private static final String DUMP = AnalyzerRun.resource("/com/ibm/dtfj/analyzer/helpers/helpers.xml");
	/**
	 * Package prefix of the helper analyzer classes.
	 */
	private static final String P = "com.ibm.dtfj.analyzer.helpers.";

	/**
	 * Prepends -format:text so every check reads the text report. Each part only has to be present
	 * somewhere, in any order.
	 */
	private static void has(String[] args, String... parts) throws IOException {
		String[] all = new String[args.length + 1];
		all[0] = "-format:text";
		System.arraycopy(args, 0, all, 1, args.length);
		String report = AnalyzerRun.run(DUMP, all);
		for (String part : parts) {
			assertTrue(part + " in\n" + report, report.contains(part));
		}
	}

	@Test
	public void classInstanceCounterCountsTheNamedClass() throws Exception {
		// The class to count is given with slashes, but the report prints it with dots.
		has(new String[] {"-className:app/Item", P + "ClassInstanceCounter"}, "Number of app.Item: 3");
	}

	@Test
	public void javaThreadsWithTheirLocksAndFrames() throws Exception {
		has(new String[] {P + "AllJavaThreads"}, "Name: main (Object: java.lang.Thread@0x00108000)",
				"Currently holding monitors: app/Item@0x107100", "location: app/Item.price(line 5)");
	}

	@Test
	public void monitorOwnerAndWaiters() throws Exception {
		has(new String[] {P + "AllJavaMonitors"}, "Owned by: main (java.lang.Thread@0x00108000)",
				"Threads Waiting to Enter: worker (java.lang.Thread@0x00108100)");
	}

	@Test
	public void classLoadersAndTheirClasses() throws Exception {
		has(new String[] {P + "AllJavaClassLoaders"}, "Object: java.lang.Object@0x00106000", "class(app.Item@@0x00005000)");
	}

	@Test
	public void compiledAndBytecodeMethods() throws Exception {
		has(new String[] {P + "AllCompiledMethods"},
				"Compiled Sections: 0x00007F0000002000-0x00007F000000207F  (128 bytes)");
		has(new String[] {P + "AllBytecodeMethods"}, "Classname: app/Item.Name: price Signature: ()I",
				"Bytecode Sections: 0x00010000-0x00010001  (2 bytes)");
	}

	@Test
	public void jvmInitArgs() throws Exception {
		has(new String[] {P + "AllJVMInitArgs"}, "JNI ignoreUnrecognized: True", "String: -Xmx32m",
				"Extra Info: 0x00000007");
	}

	@Test
	public void processBeansInTheDumpReport() throws Exception {
		// DumpReport_Extended embeds the beans whose parent is the process or address space:
		// environment, libraries, memory sections and the native threads that have no Java thread.
		has(new String[] {"com.ibm.dtfj.analyzer.jvm.DumpReport_Extended"}, "Name: APP_MODE=Value: batch",
				"Name: /opt/app/libitems.so", "Raw name: scratch",
				"==== Native Threads (not associated with a Java thread) ====", "ID: 0x33");
	}

	@Test
	public void heapsListed() throws Exception {
		has(new String[] {P + "AllJavaHeaps"}, "Name: items", "Memory Layout: 0x00100000-0x0010FFFF  (64 KB)   \"heap\"");
	}

	@Test
	public void imageCountsStayAfterASecondScan() throws Exception {
		IAnalyzerContext context = OpenDump.context(DUMP, null, "0.0.0");
		// loadAnalyzer, given the current image, returns OneImage bound to it, which is cast to
		// reach its counters.
		OneImage image = (OneImage)context.loadAnalyzer(OneImage.class.getName(), context.getCurrentImage());
		assertEquals(1, image.getNumRuntimes());
		// A second full scan must not add to the counts, so each stays at 1.
		image.scanAllRuntimes();
		assertEquals(1, image.getNumAddressSpaces());
		assertEquals(1, image.getNumProcesses());
		assertEquals(1, image.getNumRuntimes());
	}
}
