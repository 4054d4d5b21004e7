package com.ibm.dtfj.corereaders;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes AIX core files in the layout that Aixdump reads (big-endian): the core header, the 32/64-bit flag at
 * offset 1276, then from 0x800 on the fd info, the loader list, the vmm region and segment tables and the bytes
 * of user data, mapped regions, segments, stack and each module's data.
 */
class AixCoreGenerator {

	private static final int FLAG_OFFSET = 1276;
	private static final int SECTIONS = 0x800;

	private final boolean is64;
	private long dataOrg;
	private byte[] data;
	private long stackOrg;
	private byte[] stack;
	private final List<long[]> vmRegions = new ArrayList<long[]>();
	private final List<byte[]> vmBytes = new ArrayList<byte[]>();
	/** base, size; the bytes are null for a segment that the core does not hold */
	private final List<long[]> segments = new ArrayList<long[]>();
	private final List<byte[]> segBytes = new ArrayList<byte[]>();
	private final List<Object[]> modules = new ArrayList<Object[]>();

	AixCoreGenerator(boolean is64) {
		this.is64 = is64;
	}

	AixCoreGenerator data(long org, byte[] bytes) {
		dataOrg = org;
		data = bytes;
		return this;
	}

	AixCoreGenerator stack(long org, byte[] bytes) {
		stackOrg = org;
		stack = bytes;
		return this;
	}

	AixCoreGenerator vmRegion(long start, byte[] bytes) {
		vmRegions.add(new long[] {start, bytes.length});
		vmBytes.add(bytes);
		return this;
	}

	/** @param bytes the segment's bytes, or null for a segment of the given size that the core does not hold */
	AixCoreGenerator segment(long base, long size, byte[] bytes) {
		segments.add(new long[] {base, size});
		segBytes.add(bytes);
		return this;
	}

	AixCoreGenerator module(String name, long textOrg, long textSize, long dataOrg, byte[] dataBytes) {
		modules.add(new Object[] {name, textOrg, textSize, dataOrg, dataBytes});
		return this;
	}

	/** @return n bytes, each differing from the one before, starting at seed */
	static byte[] bytes(int n, int seed) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = (byte) (seed + i * 7);
		}
		return b;
	}

	/**
	 * A core of a process with user data, two mapped regions, a segment held in the core, one that is not, a stack
	 * and two modules.
	 */
	static AixCoreGenerator sample(boolean is64) {
		long high = is64 ? 0x0700000000000000L : 0;
		return new AixCoreGenerator(is64)
				.data(0x20000000L, bytes(0x100, 1))
				.vmRegion(high + 0x30000000L, bytes(0x80, 2))
				.vmRegion(high + 0x31000000L, bytes(0x40, 3))
				.segment(high + 0x40000000L, 0x60, bytes(0x60, 4))
				.segment(high + 0x50000000L, 0x1000, null)
				.stack(0x2ff22000L, bytes(0x200, 5))
				.module("/usr/bin/java", 0x10000000L, 0x4000, 0x20100000L, bytes(0x30, 6))
				.module("/usr/lib/libc.a", 0xd0100000L, 0x9000, 0xf0200000L, bytes(0x50, 7));
	}

	/**
	 * Writes the core file.
	 * @return the memory ranges it holds, in the order that Aixdump lists them
	 */
	List<MemoryRange> write(File file) throws IOException {
		int ptr = is64 ? 8 : 4;
		long fdsinfo = SECTIONS;
		long loader = fdsinfo + 16;
		long[] entryLength = new long[modules.size()];
		long lsize = 0;
		for (int i = 0; i < modules.size(); i++) {
			int fixed = 4 + (is64 ? 4 : 0) + 5 * ptr;
			int name = ((String) modules.get(i)[0]).getBytes(StandardCharsets.ISO_8859_1).length + 2;
			entryLength[i] = (fixed + name + 7) & ~7;
			lsize += entryLength[i];
		}
		long vmm = loader + lsize;
		long segRegion = vmm + 24L * vmRegions.size();
		long next = segRegion + 32L * segments.size();

		List<MemoryRange> ranges = new ArrayList<MemoryRange>();
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			out.setLength(0);
			long dataOffset = next;
			next = put(out, next, data);
			ranges.add(new MemoryRange(dataOrg, dataOffset, data.length, "User data"));
			for (int i = 0; i < vmRegions.size(); i++) {
				long[] vm = vmRegions.get(i);
				out.seek(vmm + 24L * i);
				out.writeLong(vm[0]);
				out.writeLong(vm[1]);
				out.writeLong(next);
				ranges.add(new MemoryRange(vm[0], next, vm[1], "anonymously mapped area"));
				next = put(out, next, vmBytes.get(i));
			}
			for (int i = 0; i < segments.size(); i++) {
				long[] seg = segments.get(i);
				long offset = segBytes.get(i) == null ? 0 : next;
				out.seek(segRegion + 32L * i);
				out.writeLong(seg[0]);
				out.writeLong(seg[1]);
				out.writeLong(offset);
				out.writeInt(0x22);
				out.writeInt(i);
				if (offset != 0) {
					ranges.add(new MemoryRange(seg[0], offset, seg[1], "anonymously mapped area"));
					next = put(out, next, segBytes.get(i));
				}
			}
			long stackOffset = next;
			next = put(out, next, stack);
			ranges.add(new MemoryRange(stackOrg, stackOffset, stack.length, "Stack"));
			long entry = loader;
			for (int i = 0; i < modules.size(); i++) {
				Object[] m = modules.get(i);
				byte[] modData = (byte[]) m[4];
				out.seek(entry);
				out.writeInt(i == modules.size() - 1 ? 0 : (int) entryLength[i]);
				if (is64) {
					out.writeInt(0);
				}
				long[] fields = {next, (Long) m[1], (Long) m[2], (Long) m[3], modData.length};
				for (int f = 0; f < fields.length; f++) {
					if (is64) {
						out.writeLong(fields[f]);
					} else {
						out.writeInt((int) fields[f]);
					}
				}
				out.write(((String) m[0]).getBytes(StandardCharsets.ISO_8859_1));
				out.write(new byte[2]);
				ranges.add(new MemoryRange((Long) m[3], next, modData.length, (String) m[0]));
				next = put(out, next, modData);
				entry += entryLength[i];
			}

			out.seek(0);
			out.writeByte(11);               /* c_signo */
			out.writeByte(0x01);             /* c_flag: full core */
			out.writeShort(0);               /* c_entries */
			out.writeInt(1);                 /* c_version */
			out.writeLong(fdsinfo);          /* c_fdsinfox */
			out.writeLong(loader);           /* c_loader */
			out.writeLong(lsize);            /* c_lsize */
			out.writeInt(0);                 /* c_n_thr */
			out.writeInt(0);                 /* c_reserved0 */
			out.writeLong(0);                /* c_thr */
			out.writeLong(segments.size());  /* c_segs */
			out.writeLong(segRegion);        /* c_segregion */
			out.writeLong(stackOffset);      /* c_stack */
			out.writeLong(stackOrg);         /* c_stackorg */
			out.writeLong(stack.length);     /* c_size */
			out.writeLong(dataOffset);       /* c_data */
			out.writeLong(dataOrg);          /* c_dataorg */
			out.writeLong(data.length);      /* c_datasize */
			out.writeLong(0);                /* c_sdorg */
			out.writeLong(0);                /* c_sdsize */
			out.writeLong(vmRegions.size()); /* c_vmregions */
			out.writeLong(vmm);              /* c_vmm */
			out.seek(FLAG_OFFSET);
			out.writeInt(is64 ? 1 : 0);
		}
		return ranges;
	}

	private static long put(RandomAccessFile out, long offset, byte[] bytes) throws IOException {
		out.seek(offset);
		out.write(bytes);
		return offset + bytes.length;
	}
}
