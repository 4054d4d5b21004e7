/*
 * Swaps System.out and System.err for in-memory buffers so that output printed in the meantime can
 * be read back as a string, a byte length or a fresh input stream. All state is static and shared
 * by the whole JVM. The order of calls is redirect, read, then undo or reset. Undo puts the saved
 * stream back but keeps the captured bytes readable, while reset also drops the buffers so the
 * is-redirected checks turn false.
 */
package com.ibm.dtfj.analyzer.internal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * Redirect system stdout and stderr
 */
public class StreamRedirector {
	/**
	 * Saved stream to restore; null once undone.
	 */
	static PrintStream originalOut;
	static ByteArrayOutputStream redirectOut;
	static PrintStream newOut;

	static PrintStream originalErr;
	static ByteArrayOutputStream redirectErr;
	static PrintStream newErr;
	
	public static void redirectOut() {
		originalOut = System.out;
		redirectOut = new ByteArrayOutputStream();
		newOut = new PrintStream(redirectOut);
		System.setOut(newOut);
	}
	public static void redirectErr() {
		originalErr = System.err;
		redirectErr = new ByteArrayOutputStream();
		newErr = new PrintStream(redirectErr);
		System.setErr(newErr);
	}

	public static boolean isRedirectedOut() {
		return redirectOut!=null;
	}
	
	public static boolean isRedirectedErr() {
		return redirectErr!=null;
	}
	/**
	 * Replays the captured text to the saved stream, or to the current System.out after undo.
	 */
	public static void showOutput() {
		if (isRedirectedOut()) {
			(originalOut != null ? originalOut : System.out).print(redirectOut.toString());
		}
	}
	public static int getOutputLength() {
		if (isRedirectedOut()) {
			// Size in bytes, not characters.
			return redirectOut.size();
		} else {
			return 0;
		}
	}
	public static String getOutput() {
		if (isRedirectedOut()) {
			return redirectOut.toString();
		} else {
			return null;
		}
	}
	public static InputStream getOutputAsStream() {
		if (isRedirectedOut()) {
			// Each call copies the buffer, so the stream sees only what was captured up to this
			// moment.
			return new ByteArrayInputStream(redirectOut.toByteArray());
		} else {
			return null;
		}
	}

	public static int getErrorsLength() {
		if (isRedirectedErr()) {
			return redirectErr.size();
		} else {
			return 0;
		}
	}
	public static String getErrors() {
		if (isRedirectedErr()) {
			return redirectErr.toString();
		} else {
			return null;
		}
	}
	public static InputStream getErrorsAsStream() {
		if (isRedirectedErr()) {
			return new ByteArrayInputStream(redirectErr.toByteArray());
		} else {
			return null;
		}
	}
	public static void undoRedirectOut() {
		if (originalOut!=null) {
			System.setOut(originalOut);
			// Clearing the saved stream makes a second undo do nothing.
			originalOut = null;
		}
	}
	public static void undoRedirectErr() {
		if (originalErr!=null) {
			System.setErr(originalErr);
			originalErr = null;
		}
	}
	public static void reset() {
		undoRedirectOut();
		undoRedirectErr();
		redirectOut = null;
		redirectErr = null;
		newOut = null;
		newErr = null;
	}
}
