/*
 * Builds a plain-text report by appending to one StringBuffer, and toString returns everything
 * written so far. Each print method writes one line ending in a newline. Sections open with a
 * title line or a blank line and close with a row of 40 dashes plus an empty line. Nested reports
 * are copied in as their own string form, and close hands back this same instance.
 */
package com.ibm.dtfj.analyzer.internal;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.internal.interfaces.IAnalysisReportMessages;

/**
 * Simple report generator class
 */

public class Reporter implements IAnalysisReportMessages {
	StringBuffer report;
	int errorCount;
	
	/**
	 * Factory entry point; each call returns a fresh, empty report.
	 */
	public static IAnalysisReport allocateReport() {
		return new Reporter();
	}
	
	public Reporter() {
		super();
		init();
	}
	
	private void init() {
		report = new StringBuffer();
	}

	public IAnalysisReport close() {
		return this;
	}

	public void endSection() {
		horizLine();
		newline();
	}

	/**
	 * Closes the section exactly as the no-argument form does; n does not change the output.
	 */
	public void endSection(int n) {
		horizLine();
		newline();
	}
	
	public void printField(String name, String value) {
		report.append("  " + name + " " + value);
		newline();
	}

	public void printField(String name, String value, String tag, String details) {
		// For example name "a", value "b", tag "t" and details "d" give the line "  a b tag t d".
		report.append("  " + name + " " + value + " tag " +  tag + " " + details);
		newline();
	}

	public void printField(String name, long value) {
		report.append("  " + name + " " + value);
		newline();
	}

	public void printFieldHex(String name, long value) {
		// Hex digits are lowercase with no 0x prefix, so 255 prints as ff; a negative value
		// appears in its 64-bit two's-complement form.
		report.append("  " + name + " " + Long.toHexString(value));
		newline();
	}

	public void printLiteral(String value) {
		report.append(value);
		newline();
	}

	/**
	 * Writes only a blank line, and neither title reaches the text.
	 */
	public int startFormatSection(String main, String sub) {
		newline();
		return 1;
	}

	public int startFormatSection(String main) {
		newline();
		return 1;
	}

	public int startSection(String name) {
		report.append(name);
		newline();
		return 1;
	}

	public int startSection() {
		newline();
		return 1;
	}

	public int startSection(String name, String msgId) {
		report.append(name);
		newline();
		return 1;
	}

	public int startIdentitySection() {
		newline();
		return 1;
	}
	public void printMessage(String value, String msgId) {
		report.append("Message: " + value);
		newline();
	}

	public void printIdent(Object refKey) {
		// A null key writes nothing, not even a newline.
		if (refKey != null) {
			report.append("Ident: " + refKey.toString());
			newline();
		}
	}
	public void printIdent(String title, Object refKey) {
		if (refKey != null) {
			report.append("Ident: " + title + " " + refKey.toString());
			newline();
		}
	}
	public void printReport(IAnalysisReport value) {
		// StringBuffer.append(Object) takes the nested report's toString, and no newline is added
		// after it.
		report.append(value);
	}

	public void printReport(String title, IAnalysisReport value) {
		report.append(title);
		newline();
		report.append(value);
	}

	public void printReport(String title, IAnalysisReport value, String msgId) {
		report.append(title);
		newline();
		report.append(value);
	}
	
	public String toString() {
		return report.toString();
	}
	
	private void newline() {
		report.append('\n');
	}

	private void horizLine(int len) {
		for (int i=0; i<len; ++i) {
			report.append("-");
		}
		newline();
	}

	private void horizLine() {
		// The section rule is 40 dashes followed by a newline.
		horizLine(40);
	}
}
