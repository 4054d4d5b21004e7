/*
 * Stand-in for the record-I/O library's Debug tracer (com.ibm.recordio.impl), which can't be had.
 * Only the members that the project calls. Tracing is on when the system property com.ibm.recordio.trace is
 * "true"; the trace goes to System.err.
 */
package com.ibm.recordio.impl;

public class Debug {

	private static final boolean TRACING = Boolean.getBoolean("com.ibm.recordio.trace");

	public static boolean isTracing() {
		return TRACING;
	}

	public static void entry(String text) {
		System.err.println("> " + text);
	}

	public static void exit(String text) {
		System.err.println("< " + text);
	}

	public static void println(String text) {
		System.err.println("  " + text);
	}
}
