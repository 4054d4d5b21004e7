/*
 * Tests Aixdump on cores that AixCoreGenerator writes into a temporary folder. The 32-bit and
 * 64-bit sample cores are opened through ShowCore, and their memory ranges, bytes, module names,
 * pointer size, byte order and system type are compared with what the generator wrote. Two
 * hand-built cores cover a loader entry whose fd is zero and two dumps that are open at the same
 * time.
 */
package com.ibm.dtfj.corereaders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AixdumpTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes the generator's sample core; adds its memory ranges to expected if given */
	private File core(boolean is64, List<MemoryRange> expected) throws IOException {
		File file = tmp.newFile(is64 ? "core64" : "core32");
		// write returns the ranges in the order Aixdump lists them, so callers compare them index
		// by index.
		List<MemoryRange> ranges = AixCoreGenerator.sample(is64).write(file);
		if (expected != null) {
			expected.addAll(ranges);
		}
		return file;
	}

	private static List<String> modules(OldDump dump) {
		List<String> names = new ArrayList<String>();
		for (Iterator it = dump.getAdditionalFileNames(); it.hasNext();) {
			names.add((String) it.next());
		}
		return names;
	}

	@Test
	public void recognisesAixCoreAndNoOtherFile() throws Exception {
		assertTrue(ShowCore.open(core(true, null)) instanceof Aixdump);
		File text = tmp.newFile("notes.txt");
		try (FileOutputStream out = new FileOutputStream(text)) {
			out.write("These lines are plain text, not a core file of any process.\n".getBytes("US-ASCII"));
		}
		// ShowCore.open answers null for a file it cannot read as a core, rather than throwing.
		assertNull(ShowCore.open(text));
	}

	@Test
	public void memoryRangesGiveTheCoresBytes() throws Exception {
		for (boolean is64 : new boolean[] {false, true}) {
			List<MemoryRange> expected = new ArrayList<MemoryRange>();
			File core = core(is64, expected);
			OldDump dump = ShowCore.open(core);
			MemoryRange[] ranges = dump.getRawMemoryRanges();
			assertEquals(expected.size(), ranges.length);
			byte[] file = Files.readAllBytes(core.toPath());
			for (int i = 0; i < ranges.length; i++) {
				MemoryRange want = expected.get(i);
				String at = (is64 ? "64-bit " : "32-bit ") + want.getName();
				assertEquals(at, want.getName(), ranges[i].getName());
				assertEquals(at, want.getVirtualAddress(), ranges[i].getVirtualAddress());
				assertEquals(at, want.getFileOffset(), ranges[i].getFileOffset());
				assertEquals(at, want.getSize(), ranges[i].getSize());
				// Reading from address+1 for size-1 bytes checks an offset inside the range, not
				// only its start. For example, the 0x100 bytes of user data at 0x20000000 are read
				// from 0x20000001 for 0xff bytes and compared with the file from the data offset
				// plus one.
				byte[] bytes = ShowCore.read(dump, want.getVirtualAddress() + 1, (int) want.getSize() - 1);
				int from = (int) want.getFileOffset() + 1;
				assertArrayEquals(at, Arrays.copyOfRange(file, from, from + bytes.length), bytes);
			}
		}
	}

	@Test
	public void listsTheLoadedModules() throws Exception {
		OldDump dump = ShowCore.open(core(false, null));
		assertEquals(Arrays.asList("/usr/bin/java", "/usr/lib/libc.a"), modules(dump));
	}

	/**
	 * The timeout turns a reader that loops on this loader list into a failure instead of a hang.
	 */
	@Test(timeout = 5000)
	public void opensACoreWhoseLastLoaderEntryIsAnonymous() throws Exception {
		File core = tmp.newFile("anonymous");
		new AixCoreGenerator(false).data(0x1000, new byte[8]).stack(0x2000, new byte[8])
				.module("/usr/bin/java", 0x10000000L, 0x100, 0x20100000L, new byte[8]).write(core);
		try (RandomAccessFile file = new RandomAccessFile(core, "rw")) {
			// The sections start at 0x800 and the fd info takes 16 bytes, so the 32-bit entry
			// starts at 0x810; adding 4 skips its next-entry word and lands on its first field.
			file.seek(0x800 + 16 + 4); // the loader entry's fd
			file.writeInt(0);
		}
		OldDump dump = ShowCore.open(core);
		// With that module entry's fd set to zero, only the user data and stack ranges remain, and
		// no module is listed.
		assertEquals(2, dump.getRawMemoryRanges().length);
		assertTrue(modules(dump).isEmpty());
	}

	@Test
	public void tellsPointerSizeByteOrderAndSystemType() throws Exception {
		OldDump dump32 = ShowCore.open(core(false, null));
		OldDump dump64 = ShowCore.open(core(true, null));
		// The generator writes 1 at offset 1276 only for the 64-bit core.
		assertTrue(dump32.bIs32Bit);
		assertFalse(dump64.bIs32Bit);
		assertFalse(dump64.isLittleEndian());
		assertEquals(4, dump64.getSystemType());
	}

	@Test
	public void secondCoreListsOnlyItsOwnModules() throws Exception {
		List<MemoryRange> expected = new ArrayList<MemoryRange>();
		OldDump first = ShowCore.open(core(false, expected));
		File other = tmp.newFile("other");
		// Opening a second, 64-bit core must not change what the first dump reports.
		new AixCoreGenerator(true).data(0x1000, new byte[8]).stack(0x2000, new byte[8])
				.module("/opt/app/bin/app", 0x100000000L, 0x100, 0x110000000L, new byte[8]).write(other);
		assertEquals(Arrays.asList("/opt/app/bin/app"), modules(ShowCore.open(other)));
		// the first dump keeps its own memory and modules
		MemoryRange[] ranges = first.getRawMemoryRanges();
		assertEquals(expected.size(), ranges.length);
		assertEquals(expected.get(0).getVirtualAddress(), ranges[0].getVirtualAddress());
		assertEquals(Arrays.asList("/usr/bin/java", "/usr/lib/libc.a"), modules(first));
	}
}
