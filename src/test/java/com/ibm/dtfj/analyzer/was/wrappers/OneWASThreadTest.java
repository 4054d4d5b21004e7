/*
 * Checks that the JVM DumpReport shows WAS thread IDs for the threads of the WAS test dump and
 * leaves that field out for a plain javacore.
 */
package com.ibm.dtfj.analyzer.was.wrappers;

import static com.ibm.dtfj.analyzer.was.WasDump.assertFields;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.ibm.dtfj.analyzer.AnalyzerRun;
import com.ibm.dtfj.analyzer.was.WasDump;

public class OneWASThreadTest {
	@Test
	public void dumpReportShowsTheWASThreadIDs() throws Exception {
		String report = WasDump.run("com.ibm.dtfj.analyzer.jvm.DumpReport");
		assertFields(report,
				"WAS thread-ID", "0x0000002C",
				"WAS thread-ID", "0x00000001");
		// The same report over an ordinary dump must not show the field.
		String plain = AnalyzerRun.run("stubs/dumps/javacore1.xml", "com.ibm.dtfj.analyzer.jvm.DumpReport");
		assertFalse(plain, plain.contains("WAS thread-ID"));
	}
}
