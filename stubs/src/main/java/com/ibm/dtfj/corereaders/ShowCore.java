/*
 * Example host for the core readers (stands in for the dump API's part that opens a core file with the
 * core-reader framework, which can't be had). Usage: ShowCore <core file>...
 * Loads the readers (each registers itself with OldDump), lets them try each file, and prints what the reader
 * that supports it hands back: system type, pointer size, byte order, memory ranges with their first bytes,
 * and the loaded modules.
 */
package com.ibm.dtfj.corereaders;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

public class ShowCore {

	/** The readers the host knows; loading a reader class registers it */
	private static final String[] READERS = {"com.ibm.dtfj.corereaders.Aixdump"};

	/** Bytes shown from the start of each range */
	private static final int SHOWN = 16;

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("Usage: ShowCore <core file>...");
			System.exit(2);
		}
		int status = 0;
		for (int i = 0; i < args.length; i++) {
			OldDump dump = open(new File(args[i]));
			if (dump == null) {
				System.out.println(args[i] + ": no registered reader supports this file");
				status = 1;
				continue;
			}
			System.out.println(args[i] + ": read by " + dump.getClass().getName());
			System.out.println("  system type: " + dump.getSystemType());
			System.out.println("  pointer size: " + (dump.bIs32Bit ? 32 : 64));
			System.out.println("  byte order: " + (dump.isLittleEndian() ? "little-endian" : "big-endian"));
			MemoryRange[] ranges = dump.getRawMemoryRanges();
			System.out.println("  memory ranges: " + ranges.length);
			for (int r = 0; r < ranges.length; r++) {
				MemoryRange range = ranges[r];
				byte[] bytes = read(dump, range.getVirtualAddress(), (int) Math.min(SHOWN, range.getSize()));
				StringBuffer hex = new StringBuffer();
				for (int b = 0; b < bytes.length; b++) {
					hex.append(String.format(" %02x", bytes[b]));
				}
				System.out.println(String.format("    0x%016x size 0x%x at file offset 0x%x  %s:%s",
						range.getVirtualAddress(), range.getSize(), range.getFileOffset(), range.getName(), hex));
			}
			System.out.println("  modules:");
			for (Iterator it = dump.getAdditionalFileNames(); it.hasNext();) {
				System.out.println("    " + it.next());
			}
		}
		System.exit(status);
	}

	/**
	 * Loads the known readers and lets them try the file.
	 * @return the reader that supports the file, or null
	 */
	public static OldDump open(File file) throws IOException, ClassNotFoundException {
		for (int i = 0; i < READERS.length; i++) {
			Class.forName(READERS[i]);
		}
		return OldDump.readerFor(file);
	}

	/**
	 * Reads the dumped process's memory through the reader's memory ranges.
	 * @param dump the reader of the core file
	 * @param address address in the dumped process
	 * @param length number of bytes, all within one range
	 */
	public static byte[] read(OldDump dump, long address, int length) throws IOException {
		MemoryRange[] ranges = dump.getRawMemoryRanges();
		for (int i = 0; i < ranges.length; i++) {
			long base = ranges[i].getVirtualAddress();
			if (address >= base && address + length <= base + ranges[i].getSize()) {
				byte[] bytes = new byte[length];
				dump._coreFile.seek(ranges[i].getFileOffset() + (address - base));
				dump._coreFile.readFully(bytes);
				return bytes;
			}
		}
		throw new IOException(String.format("0x%x is not in the core's memory ranges", address));
	}
}
