package com.ibm.jvm.dtfjview;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;

/**
 * Test helper: runs the command shell on a dump description of the test resources and returns what it
 * printed.
 */
public class ShellRun {

	/**
	 * @param description the resource name of a dump description, e.g. "/viewer/two-runtimes.xml"
	 * @param ddr true to read the processes through the DDR stand-in
	 * @param lines the lines the user types
	 */
	public static String run(String description, boolean ddr, String... lines) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream out = new PrintStream(bytes, true, "UTF-8");
		File dump = new File(ShellRun.class.getResource(description).toURI());
		new Shell(dump, ddr, out).run(new BufferedReader(new StringReader(String.join("\n", lines))));
		return bytes.toString("UTF-8");
	}
}
