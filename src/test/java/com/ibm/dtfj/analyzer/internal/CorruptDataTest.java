/*
 * Checks how corrupt entries in a description are handled. A full run reports a corrupt process
 * and runtime in the errors section and prints no process data, while a DTFJIterator over the heap
 * skips corrupt objects and counts them.
 */
package com.ibm.dtfj.analyzer.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;

import org.junit.Test;

import com.ibm.dtfj.analyzer.AnalyzerRun;
import com.ibm.dtfj.analyzer.util.DTFJIterator;
import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.java.JavaObject;

/** Corrupt entries in the lists of a description: a corrupt process or runtime stops the dump; heap walks skip them. */
public class CorruptDataTest {
	private static final String CORRUPT = AnalyzerRun.resource("/com/ibm/dtfj/analyzer/internal/corrupt.xml");

	@Test
	public void corruptProcessesAndRuntimesStopTheDumpsAnalysis() throws Exception {
		String report = AnalyzerRun.run(CORRUPT, "-format:text", "analyze", "com.ibm.dtfj.analyzer.jvm.cmdline.DTFJCommandLineBasic");
		// Both corrupt items are listed and counted, and the pid of the process is never reported.
		assertTrue(report, report.contains("==== Errors ====\nCorrupt process\nCorrupt runtime\n  Data items corrupted            : 2"));
		assertFalse(report, report.contains("pid=13"));
	}

	@Test
	public void heapWalksSkipAndCountCorruptObjects() throws Exception {
		JavaHeap heap = (JavaHeap)OpenDump.context(CORRUPT, null, "0.0.0").getCurrentJavaRuntime().getHeaps().next();
		DTFJIterator it = new DTFJIterator(heap.getObjects());
		// Summing the addresses shows which objects came through: 0x1000 + 0x1020 = 0x2020, so the
		// corrupt entry at 0x1010 was skipped and counted once.
		long sum = 0;
		for (; it.hasNext();) {
			sum += ((JavaObject)it.next()).getID().getAddress();
		}
		assertEquals(0x1000 + 0x1020, sum);
		assertEquals(1, it.getCorruptObjectCount());

		// the corrupt object as the heap's last entry: the walk ends and stays ended
		String bad = "<corrupt address=\"0x1010\" message=\"object header overwritten\"/>";
		// The pairs remove the corrupt element, then insert it again before </heap>, so it becomes
		// the last entry of the heap.
		String last = AnalyzerRun.variant(CORRUPT, bad, "", "</heap>", bad + "</heap>");
		heap = (JavaHeap)OpenDump.context(last, null, "0.0.0").getCurrentJavaRuntime().getHeaps().next();
		it = new DTFJIterator(heap.getObjects());
		for (sum = 0; it.hasNext();) {
			sum += ((JavaObject)it.next()).getID().getAddress();
		}
		assertEquals(0x1000 + 0x1020, sum);
		// hasNext stays false after the walk, instead of failing on the trailing corrupt entry.
		assertFalse(it.hasNext());
	}
}
