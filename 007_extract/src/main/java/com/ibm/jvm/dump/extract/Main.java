package com.ibm.jvm.dump.extract;

import java.io.File;

/**
 * Starts the dump extractor:
 * <pre>
 * Main [-trace level] [-javahome dir] [-libpath dir] [-header] [-version 0|1] [-truncate] dump [sdff]
 * </pre>
 * <ul>
 * <li><code>dump</code>: the process dump to extract;</li>
 * <li><code>sdff</code>: the SDFF output, by default the dump's name with <code>.sdff</code>:
 * for version 1 (the default) the archive, beside its header file <code>&lt;sdff&gt;.hdr</code>;
 * for version 0 the one SDFF file;</li>
 * <li><code>-javahome</code>: the Java home that holds the dump-access library, set as
 * <code>java.home</code> before the extractor loads it (by default this JVM's own);</li>
 * <li><code>-libpath</code>: the folder of the dump's libraries (their symbol maps);</li>
 * <li><code>-header</code>: header only, without the memory; <code>-truncate</code>: the
 * truncation override; <code>-trace</code>: the trace level, 0 (none) to 3 and more.</li>
 * </ul>
 */
public class Main {

	public static void main(String[] args) {
		int trace = 0;
		String javaHome = System.getProperty("java.home");
		String libPath = null;
		boolean headerOnly = false;
		int version = 1;
		boolean truncateOverride = false;
		int i = 0;
		try {
			for (; i < args.length && args[i].startsWith("-"); i++) {
				if (args[i].equals("-trace")) {
					trace = Integer.parseInt(args[++i]);
				} else if (args[i].equals("-javahome")) {
					javaHome = new File(args[++i]).getAbsolutePath();
				} else if (args[i].equals("-libpath")) {
					libPath = args[++i];
				} else if (args[i].equals("-header")) {
					headerOnly = true;
				} else if (args[i].equals("-version")) {
					version = Integer.parseInt(args[++i]);
				} else if (args[i].equals("-truncate")) {
					truncateOverride = true;
				} else {
					usage();
				}
			}
		} catch (RuntimeException e) {
			usage();
		}
		if (i != args.length - 1 && i != args.length - 2) {
			usage();
		}
		String sdffName = (i == args.length - 2) ? args[i + 1] : args[i] + ".sdff";
		System.setProperty("java.home", javaHome);
		new Extract(trace, args[i], sdffName, javaHome, libPath, headerOnly, version, truncateOverride);
	}

	private static void usage() {
		System.err.println("usage: Main [-trace level] [-javahome dir] [-libpath dir] [-header] [-version 0|1] [-truncate] dump [sdff]");
		System.exit(1);
	}
}
