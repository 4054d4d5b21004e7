package com.ibm.dtfj.analyzer;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.ibm.dtfj.analyzer.base.DumpAnalyzer;

/**
 * Runs the dump analyzer from its start, DumpAnalyzer.main, as the README's start command does, with the VM exit
 * on severe errors turned off and the report written to a file that is read back.
 */
public final class AnalyzerRun {
	private AnalyzerRun() {
	}

	/**
	 * @param dump the dump name (a path, or a resource name from {@link #resource})
	 * @param args options and analyzer names; -format:xml is used unless a -format: is given
	 * @return the report
	 */
	public static String run(String dump, String... args) throws IOException {
		File out = File.createTempFile("report", ".txt");
		File log = File.createTempFile("dbda_problem", ".log");
		try {
			List<String> all = new ArrayList<String>();
			all.add(dump);
			all.add("-scriptDir:002_ibm/scripts");
			all.add("-noTerminateVMOnSevereError");
			all.add("-f:" + out.getPath());
			all.add("-logFile:" + log.getPath());
			boolean formatGiven = false;
			for (String arg : args) {
				formatGiven |= arg.startsWith("-format:");
			}
			if (!formatGiven) {
				all.add("-format:xml");
			}
			all.addAll(Arrays.asList(args));
			DumpAnalyzer.main(all.toArray(new String[0]));
			return new String(Files.readAllBytes(out.toPath()), "UTF-8");
		} finally {
			out.delete();
			log.delete();
		}
	}

	/**
	 * A temporary copy of a dump description with each pair of texts replaced in turn: a text, which must be there,
	 * then what replaces it.
	 */
	public static String variant(String dump, String... replacements) throws IOException {
		String xml = new String(Files.readAllBytes(new File(dump).toPath()), "UTF-8");
		for (int i = 0; i < replacements.length; i += 2) {
			assertTrue(replacements[i], xml.contains(replacements[i]));
			xml = xml.replace(replacements[i], replacements[i + 1]);
		}
		File copy = File.createTempFile("dump", ".xml");
		copy.deleteOnExit();
		Files.write(copy.toPath(), xml.getBytes("UTF-8"));
		return copy.getPath();
	}

	/** The file path of a test resource, e.g. a dump description under src/test/resources. */
	public static String resource(String name) {
		try {
			return new File(AnalyzerRun.class.getResource(name).toURI()).getPath();
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(name, e);
		}
	}
}
