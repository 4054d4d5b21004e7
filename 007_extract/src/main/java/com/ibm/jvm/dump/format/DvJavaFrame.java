/*
 * Turns a JavaFrame into display form, keeping its address and pc and writing the class part of
 * the method with dots.
 */
package com.ibm.jvm.dump.format;

import com.ibm.jvm.dump.frame.JavaFrame;

/**
 * A Java frame for display: its method as <code>package.Class.method(signature)</code>.
 */
public class DvJavaFrame {

	private long address;
	private long pc;
	private String text;

	public DvJavaFrame(JavaFrame frame) {
		address = frame.getAddress();
		pc = frame.getPc();
		String method = frame.getMethod();
		int paren = method.indexOf('(');
		// The last dot before any '(' splits class from method, so java/lang/Thread.run()V becomes
		// java.lang.Thread.run()V; with no such dot, cut is -1 and the method stays whole.
		int cut = (paren < 0 ? method : method.substring(0, paren)).lastIndexOf('.');
		text = method.substring(0, cut + 1).replace('/', '.') + method.substring(cut + 1);
	}

	public long getAddress() {
		return address;
	}

	public long getPc() {
		return pc;
	}

	public String toString() {
		return text;
	}
}
