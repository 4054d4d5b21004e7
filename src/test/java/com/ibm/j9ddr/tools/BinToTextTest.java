/*
 * Runs BinToText in a separate JVM for each case and checks both the file it writes and its error
 * handling. run() builds a java command line from the current process's executable and the class
 * path entry that holds BinToText. It merges stderr into stdout and returns the exit code with the
 * output. One test decodes the header's initializer list back into bytes; the other checks exit
 * code and message for four bad command lines.
 */
package com.ibm.j9ddr.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** BinToText keeps its flags in a static map and exits the JVM on errors, so each run is a JVM of its own */
public class BinToTextTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void writesTheBytesAndFooterAsCData() throws Exception {
		byte[] data = {0, 1, (byte) 0x80, (byte) 0xff, 0x7f, 42};
		File in = temp.newFile("in.bin");
		Files.write(in.toPath(), data);
		File out = new File(temp.getRoot(), "blob.h");

		// The output path is handed over inside double quotes, and the file is then read from the
		// unquoted path, so the tool has to strip them for this to pass.
		assertEquals(0, run("-f", in.getPath(), "-o", "\"" + out.getPath() + "\"").exitCode);

		String header = Files.readString(out.toPath());
		// Takes the text between the first '{' and the first '}' and splits on commas with any
		// following whitespace. Integer.decode accepts both decimal and 0x forms, and
		// ByteArrayOutputStream.write keeps only the low eight bits, so 0xff and -1 both give the
		// byte 0xff.
		String[] values = header.substring(header.indexOf('{') + 1, header.indexOf('}')).split(",\\s*");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (String value : values) {
			bytes.write(Integer.decode(value.trim()));
		}
		// The expected bytes are the input with four fixed footer bytes appended, so six data
		// bytes must come back as ten values.
		byte[] expected = Arrays.copyOf(data, data.length + 4);
		System.arraycopy(new byte[] {(byte) 0xb1, 0x0b, 0x10, (byte) 0xad}, 0, expected, data.length, 4);
		assertArrayEquals(expected, bytes.toByteArray());
		assertTrue(header.contains("#ifndef blob_h") && header.trim().endsWith("#endif     /* blob_h */"));
	}

	@Test
	public void rejectsBadArguments() throws Exception {
		File in = temp.newFile("in.bin");
		String out = new File(temp.getRoot(), "out.h").getPath();

		checkError(run("-f", in.getPath(), "-o"), "ERROR : Unmatched argument");
		checkError(run("-f", in.getPath(), "-x", out), "ERROR : Unknown option : -x");
		checkError(run("-f", in.getPath()), "ERROR : Mandatory flag -o was not set");
		checkError(run("-f", new File(temp.getRoot(), "missing.bin").getPath(), "-o", out), "ERROR : the specified file");
	}

	private static void checkError(Result result, String message) {
		assertEquals(1, result.exitCode);
		assertTrue(result.output, result.output.startsWith(message));
	}

	private static Result run(String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(ProcessHandle.current().info().command().get());
		command.add("-cp");
		command.add(new File(BinToText.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
		command.add(BinToText.class.getName());
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		Result result = new Result();
		// The output is read to its end before waitFor, so a process that fills the pipe cannot
		// stall the test.
		result.output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		result.exitCode = process.waitFor();
		return result;
	}

	private static class Result {
		int exitCode;
		String output;
	}
}
