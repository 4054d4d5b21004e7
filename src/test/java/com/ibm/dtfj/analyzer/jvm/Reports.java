package com.ibm.dtfj.analyzer.jvm;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.regex.Pattern;

import com.ibm.dtfj.analyzer.AnalyzerRun;

/** Text reports and rule scripts of the analyzer tests, run through {@link AnalyzerRun}. */
public final class Reports {
	private Reports() {
	}

	/** The text report of a run. */
	public static String text(String dump, String... args) throws Exception {
		String[] all = new String[args.length + 1];
		all[0] = "-format:text";
		System.arraycopy(args, 0, all, 1, args.length);
		return AnalyzerRun.run(dump, all);
	}

	/** The text report of an .sml script given as a test resource name, run from its folder. */
	public static String script(String dump, String resource) throws Exception {
		File script = new File(AnalyzerRun.resource(resource));
		return text(dump, "-scriptDir:" + script.getParent(), script.getName());
	}

	/** Asserts that each regular expression is found in the report. */
	public static void assertHas(String report, String... regexes) {
		for (String regex : regexes) {
			assertTrue(regex + "\n" + report, Pattern.compile(regex).matcher(report).find());
		}
	}
}
