/*
 * Builds a small dump in a temporary folder, runs the extractor's Main on it with a fixed library
 * path, and parses the SDFF output with a RandomAccessFile. The dump is header lines followed by
 * two memory ranges, and dump() can drop bytes from its end. Reader, readHead and readMap walk the
 * sections in the order the extractor writes them. Each section call checks an eyecatcher and
 * returns the next offset. The tests vary format version, header-only output, truncation, an
 * overlong version, a dump without threads, and a missing or corrupt dump.
 */
package com.ibm.jvm.dump.extract;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the extractor from its start on dump descriptions made here, and reads the SDFF sections
 * back. The dump holds a native stack (two frames), and one range with the JVM's RAS block, an
 * execution environment, one Java frame and its method's name: 12544 bytes, copied in four passes.
 */
public class ExtractTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The JVM version that ENVDATA must hold */
	private String version = "1.4.2 test";

	/**
	 * STACK backs the range at 0x20000 and HEAP the one at 0x30000; their lengths must match the
	 * byte counts on the dump's memory lines, 128 and 12544 (0x3100).
	 */
	private static final byte[] STACK = new byte[0x80];
	private static final byte[] HEAP = new byte[0x3100];
	static {
		put(STACK, 0x10, 0x20040, 0x401234); // frame at 0x20010: caller's frame, return address
		System.arraycopy("JVMRAS  ".getBytes(), 0, HEAP, 0, 8);
		put(HEAP, 8, 0x10);                  // Java frame pointer at ee + 0x10
		put(HEAP, 0x1010, 0x32000);          // ee 0x31000
		put(HEAP, 0x2000, 0, 0x33000, 7);    // Java frame: no caller, name, pc
		byte[] name = "demo/Main.main([Ljava/lang/String;)V".getBytes();
		System.arraycopy(name, 0, HEAP, 0x3000, name.length);
		// The last 0x80 bytes get a running pattern, so a wrongly placed copy of the range's tail
		// shows up in the byte comparisons.
		for (int i = 0x3100 - 0x80; i < 0x3100; i++) {
			HEAP[i] = (byte) i;
		}
	}

	private static void put(byte[] memory, int at, long... words) {
		for (int w = 0; w < words.length; w++) {
			for (int b = 0; b < 8; b++) {
				// Writes each word little-endian, eight bytes apiece from offset at. For example,
				// put(HEAP, 8, 0x10) stores 0x10 in HEAP[8] and zeros in HEAP[9] to HEAP[15].
				memory[at + 8 * w + b] = (byte) (words[w] >>> (8 * b));
			}
		}
	}

	private File dump(int cut) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(("DUMP 1\nsubsystem 1\narchitecture 2\nversion 1.4.2 test\nhome /opt/jre\nlib /opt/jre/bin\n"
				+ "classpath /app/t.jar\ncommandline java demo.Main\nenv PATH=/usr/bin\nras 0x30000 16\n"
				+ "module 0x400000 0x10000 /opt/jre/bin/java\nthread 0x11 0x31000 0x20000 0x80\n"
				+ "register rip 0x401010\nregister rsp 0x20000\nregister rbp 0x20010\n"
				+ "memory 0x20000 128\n").getBytes());
		out.write(STACK);
		out.write("\nmemory 0x30000 12544\n".getBytes());
		out.write(HEAP);
		File dump = tmp.newFile("t.dump");
		byte[] bytes = out.toByteArray();
		// Cutting bytes off the end shortens the last memory range below the 12544 bytes its
		// header line announces; a cut of 100 still lands inside HEAP.
		Files.write(dump.toPath(), Arrays.copyOf(bytes, bytes.length - cut));
		File lib = tmp.newFolder("lib");
		// With the module at 0x400000, rip 0x401010 lies 0x1010 into it, which is 0x10 past main.
		// The return address 0x401234 lies 0x34 past launch. readHead expects exactly those two
		// names.
		Files.write(new File(lib, "java.map").toPath(), "1000 main\n1200 launch\n".getBytes());
		return dump;
	}

	private String run(File dump, String... options) throws IOException {
		String out = new File(tmp.getRoot(), "out").getPath();
		// Four fixed options, then the caller's, then the dump path and output path last, hence
		// the six extra slots.
		String[] args = new String[options.length + 6];
		System.arraycopy(new String[] {"-javahome", "target/native/jre", "-libpath", tmp.getRoot() + "/lib"}, 0, args, 0, 4);
		System.arraycopy(options, 0, args, 4, options.length);
		args[args.length - 2] = dump.getPath();
		args[args.length - 1] = out;
		Main.main(args);
		return out;
	}

	/** Reads a file's fields as the extractor writes them. */
	private static class Reader {
		RandomAccessFile file;

		Reader(String name) throws IOException {
			file = new RandomAccessFile(name, "r");
		}

		String text(int length) throws IOException {
			byte[] b = new byte[length];
			file.readFully(b);
			return new String(b);
		}

		/** Reads a section's length and eyecatcher (after the type, for a top-level section). */
		long section(long at, boolean top, String eyecatcher) throws IOException {
			file.seek(at);
			// Top-level sections carry one extra long before the eyecatcher and another after it.
			// The returned offset is the start plus the stored length, so chained calls step from
			// section to section.
			long length = file.readLong();
			if (top) {
				file.readLong();
			}
			assertEquals(eyecatcher, text(8));
			if (top) {
				file.readLong();
			}
			return at + length;
		}
	}

	/** Reads the sections before the memory: head, RAS, process and threads; returns the end. */
	private long readHead(Reader r, boolean ras) throws IOException {
		long next = r.section(0, true, "SDFFHEAD");
		// The head section is expected to be 200 bytes long and to hold the ints 1 and 2 at offset
		// 36.
		assertEquals(200, next);
		r.file.seek(36);
		assertEquals(1, r.file.readInt());
		assertEquals(2, r.file.readInt());
		long prth = r.section(next, false, "RAS     ");
		assertEquals(ras ? 0x30000 : 0, r.file.readLong());
		// Without RAS the address is 0, and substring(0, 0) reduces the text to empty, so its
		// content is not compared.
		assertEquals(ras ? "JVMRAS  " : "", r.text((int) r.file.readLong()).substring(0, ras ? 8 : 0));
		long end = r.section(prth, true, "SDFFPRTH");
		r.section(prth + 40, false, "ADDRSPC ");
		r.section(prth + 40 + 96, false, "PROCESS ");
		r.file.skipBytes(8);
		assertEquals(1, r.file.readLong());
		assertEquals(0x11, r.file.readLong());
		// ENVDATA is reached by skipping fixed-size fields after the thread id. Its version field
		// is 32 bytes, padded and trimmed here, followed by length-prefixed home, library path and
		// environment strings.
		long loaded = r.section(r.file.getFilePointer() + 8 + 8 + 256 + 8, false, "ENVDATA ");
		assertEquals(version, r.text(32).trim());
		assertEquals("/opt/jre", r.text(r.file.readInt()).trim());
		assertEquals("/opt/jre/bin", r.text(r.file.readInt()).trim());
		assertEquals("PATH=/usr/bin", r.text(r.file.readInt()).trim());
		long thread = r.section(loaded, false, "LOADED  ");
		assertEquals(0x400000, r.file.readLong());
		r.file.skipBytes(16);
		assertEquals("/opt/jre/bin/java", r.text(17));
		long jstack = r.section(thread, false, "THREAD  ") + 104 - 8 - 8;
		assertEquals(0x11, r.file.readLong());
		r.file.skipBytes(16);
		assertEquals(0x401010, r.file.readLong());
		assertEquals(0x31000, r.file.readLong());
		// JSTACK is expected 64 bytes into the thread section.
		long nstack = r.section(thread + 64, false, "JSTACK  ");
		// a truncated dump leaves the RAS out, and with it the Java frames
		assertEquals(ras ? 1 : 0, r.file.readLong());
		if (ras) {
			assertEquals(0x32000, r.file.readLong());
			assertEquals(7, r.file.readLong());
			// Only the class part of the name changes: demo/Main.main becomes demo.Main.main,
			// while the signature keeps its slashes.
			assertEquals("demo.Main.main([Ljava/lang/String;)V", r.text((int) r.file.readLong()));
		}
		long regs = r.section(nstack, false, "NSTACK  ");
		// Two native frames, each given as module, symbol and offset through java.map.
		assertEquals(2, r.file.readLong());
		r.file.skipBytes(16);
		assertEquals("java!main+0x10", r.text((int) r.file.readLong()));
		r.file.skipBytes(2 + 16);
		assertEquals("java!launch+0x34", r.text((int) r.file.readLong()));
		r.section(regs, false, "REGISTER");
		// Three registers, rip first, each name padded to eight characters.
		assertEquals(3, r.file.readLong());
		r.file.skipBytes(8);
		assertEquals("rip     ", r.text(8));
		assertEquals(0x401010, r.file.readLong());
		return end;
	}

	/** Reads the memory map; returns each range's offset. */
	private long[] readMap(Reader r, long at) throws IOException {
		// SDFFMMAP must be the last section: its end equals the file length.
		assertEquals(r.file.length(), r.section(at, true, "SDFFMMAP"));
		long[] offsets = new long[2];
		long[] starts = {0x20000, 0x30000};
		long[] lengths = {STACK.length, HEAP.length};
		// Each map entry is read as 16 skipped bytes, then start, length and file offset, then 24
		// skipped bytes. The two entries follow the order of the memory lines in the dump.
		for (int i = 0; i < 2; i++) {
			r.file.skipBytes(16);
			assertEquals(starts[i], r.file.readLong());
			assertEquals(lengths[i], r.file.readLong());
			offsets[i] = r.file.readLong();
			r.file.skipBytes(24);
		}
		return offsets;
	}

	private static byte[] bytes(RandomAccessFile file, long at, int length) throws IOException {
		byte[] b = new byte[length];
		file.seek(at);
		file.readFully(b);
		return b;
	}

	@Test
	public void version1WritesTheHeaderAndTheArchive() throws IOException {
		File dump = dump(0);
		String out = run(dump);
		Reader r = new Reader(out + ".hdr");
		long[] offsets = readMap(r, readHead(r, true));
		RandomAccessFile original = new RandomAccessFile(dump, "r");
		// In version 1 the map offsets point into the original dump file, so HEAP is read from
		// there and not from the header.
		assertArrayEquals(HEAP, bytes(original, offsets[1], HEAP.length));
		original.close();
		r.file.close();
		ZipFile zip = new ZipFile(out);
		// The archive holds the header under the name out.hdr and the dump under its own file
		// name, both byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(out + ".hdr").toPath()),
				zip.getInputStream(zip.getEntry("out.hdr")).readAllBytes());
		assertArrayEquals(Files.readAllBytes(dump.toPath()), zip.getInputStream(zip.getEntry("t.dump")).readAllBytes());
		zip.close();
	}

	@Test
	public void version0WritesTheMemoryIntoOneFile() throws IOException {
		Reader r = new Reader(run(dump(0), "-version", "0"));
		long mem = readHead(r, true);
		long[] offsets = readMap(r, r.section(mem, true, "SDFFMEM "));
		// In version 0 the memory is copied into the output file, starting 32 bytes into the
		// SDFFMEM section.
		assertEquals(mem + 32, offsets[0]);
		assertArrayEquals(STACK, bytes(r.file, offsets[0], STACK.length));
		assertArrayEquals(HEAP, bytes(r.file, offsets[1], HEAP.length));
		r.file.close();
	}

	@Test
	public void headerOnlyLeavesTheMemoryOut() throws IOException {
		Reader r = new Reader(run(dump(0), "-version", "0", "-header"));
		long mem = readHead(r, true);
		// With -header the SDFFMEM section is only 40 bytes long and every map offset is zero.
		assertEquals(mem + 40, r.section(mem, true, "SDFFMEM "));
		assertArrayEquals(new long[2], readMap(r, mem + 40));
		r.file.close();
	}

	@Test
	public void aTruncatedDumpGivesTheBasicSections() throws IOException {
		Reader r = new Reader(run(dump(100), "-version", "0"));
		long mem = readHead(r, false);
		// The truncated dump still gives a map with both ranges at their full announced lengths.
		readMap(r, r.section(mem, true, "SDFFMEM "));
		r.file.close();
	}

	@Test
	public void aLongVersionIsCutToItsField() throws IOException {
		File dump = dump(0);
		String text = new String(Files.readAllBytes(dump.toPath()), StandardCharsets.ISO_8859_1);
		String longVersion = "1.4.2 test build 20240101 for linux amd64";
		Files.write(dump.toPath(), text.replace("version 1.4.2 test", "version " + longVersion)
				.getBytes(StandardCharsets.ISO_8859_1));
		// ENVDATA keeps only the first 32 characters, so readHead compares against that prefix.
		version = longVersion.substring(0, 32);
		Reader r = new Reader(run(dump, "-version", "0"));
		readHead(r, true);
		r.file.close();
	}

	@Test
	public void aDumpWithoutThreadsWritesAWholeProcessSection() throws IOException {
		File dump = dump(0);
		String text = new String(Files.readAllBytes(dump.toPath()), StandardCharsets.ISO_8859_1);
		// Removing every thread and register line leaves a process without threads.
		Files.write(dump.toPath(), text.replaceAll("(thread|register) .*\n", "").getBytes(StandardCharsets.ISO_8859_1));
		Reader r = new Reader(run(dump, "-version", "0"));
		long prth = r.section(r.section(0, true, "SDFFHEAD"), false, "RAS     ");
		long end = r.section(prth, true, "SDFFPRTH");
		// Reads the last long of PROCESS and the long right after it; both are expected to be -1.
		r.file.seek(r.section(prth + 40 + 96, false, "PROCESS ") - 8);
		assertEquals(-1, r.file.readLong()); // the process's metadata
		assertEquals(-1, r.file.readLong()); // then the address space's
		// SDFFMEM then follows SDFFPRTH directly.
		r.section(end, true, "SDFFMEM ");
		r.file.close();
	}

	@Test
	public void aMissingOrUnreadableDumpGivesItsErrorCode() throws Exception {
		File missing = new File(tmp.getRoot(), "missing.dump");
		String out = run(missing);
		// A missing dump leaves an empty .hdr file and no archive.
		assertEquals(0, new File(out + ".hdr").length());
		assertFalse(new File(out).exists());
		Extract extract = new Extract(0, missing.getPath(), out, null, null, false, 0, false);
		// doExtract is private, so it is called by reflection to see the error codes that the void
		// Main.main cannot return.
		Method doExtract = Extract.class.getDeclaredMethod("doExtract", int.class, String.class);
		doExtract.setAccessible(true);
		assertEquals(Extract.ERROR_NODUMP, doExtract.invoke(extract, 0, missing.getPath()));
		File garbage = tmp.newFile("garbage.dump");
		Files.write(garbage.toPath(), "not a dump\n".getBytes());
		// A file that exists but is not a dump gives ERROR_DUMPCORRUPT rather than ERROR_NODUMP.
		assertEquals(Extract.ERROR_DUMPCORRUPT, doExtract.invoke(extract, 0, garbage.getPath()));
	}
}
