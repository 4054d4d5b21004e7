/*
 * Runs ScanJSPObjects on the WasDump test dump and checks that it prints exactly two objects: a
 * compiled JSP and its writer.
 */
package com.ibm.dtfj.analyzer.was.temp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ibm.dtfj.analyzer.was.WasDump;

public class ScanJSPObjectsTest {
	@Test
	public void printsTheJspAndWriterObjects() throws Exception {
		String report = WasDump.run("com.ibm.dtfj.analyzer.was.temp.ScanJSPObjects");
		// A limit of -1 keeps trailing empty pieces, so the number of pieces minus one counts
		// every match.
		assertEquals(report, 2, report.split("title=\"Object\"", -1).length - 1);
		assertTrue(report, report.contains("com/ibm/_jsp/_index"));
		assertTrue(report, report.contains("org/apache/jasper/runtime/JspWriterImpl"));
	}
}
