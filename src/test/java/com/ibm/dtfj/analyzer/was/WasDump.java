package com.ibm.dtfj.analyzer.was;

import java.io.IOException;

import com.ibm.dtfj.analyzer.AnalyzerRun;

/**
 * The application server dump description of the tests (was70.xml: WebSphere 7.0.0.19, cell01/node01/server1, on an
 * IBM Java 6 runtime) and the parts of an XML report that the tests look for.
 */
public final class WasDump {
	public static final String WAS70 = "/com/ibm/dtfj/analyzer/was/was70.xml";

	private WasDump() {
	}

	/** The XML report of the analyzers (full class names) on was70.xml. */
	public static String run(String... analyzers) throws IOException {
		return AnalyzerRun.run(AnalyzerRun.resource(WAS70), analyzers);
	}

	/** A field of an XML report as it is written: {@code <field name="name">value</field>}. */
	public static String field(String name, String value) {
		return "<field name=\"" + name + "\">" + value + "</field>";
	}

	/** Asserts that the report holds each field of the name and value pairs. */
	public static void assertFields(String report, String... nameValuePairs) {
		for (int i = 0; i < nameValuePairs.length; i += 2) {
			if (!report.contains(field(nameValuePairs[i], nameValuePairs[i + 1]))) {
				throw new AssertionError("No field " + nameValuePairs[i] + "=" + nameValuePairs[i + 1] + " in " + report);
			}
		}
	}

	/** The part of a report that holds the results of one analyzer. */
	public static String results(String report, String analyzer) {
		String start = "Results from  Analyzer=" + analyzer + "\"";
		int from = report.indexOf(start);
		if (from < 0) {
			throw new AssertionError("No results of " + analyzer + " in " + report);
		}
		int to = report.indexOf("Results from  Analyzer=", from + start.length());
		return report.substring(from, to < 0 ? report.length() : to);
	}
}
