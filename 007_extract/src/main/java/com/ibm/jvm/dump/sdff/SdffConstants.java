package com.ibm.jvm.dump.sdff;

/**
 * Constants of the SDFF (system dump file format) layout.
 * <p>
 * Every top-level section starts with a 32-byte standard header: length, type, an 8-byte
 * eyecatcher and a version, each 8 bytes. The segment types index the eyecatchers in this order:
 * head, process/thread, memory map, memory.
 */
public interface SdffConstants {

	/** Type of the SDFF header section, the first in the file. */
	public static final int SEGMENT_SdffHead = 0;
	/** Type of the process and thread section. */
	public static final int SEGMENT_Sdffprth = 1;
	/** Type of the memory map section. */
	public static final int SEGMENT_Sdffmmap = 2;
	/** Type of the memory section. */
	public static final int SEGMENT_Sdffmem = 3;

	public static final String SEGMENT_Eye_SdffHead = "SDFFHEAD";
	public static final String SEGMENT_Eye_SdffPrth = "SDFFPRTH";
	public static final String SEGMENT_Eye_SdffMmem = "SDFFMMAP";
	public static final String SEGMENT_Eye_SdffMem = "SDFFMEM ";

	/** Version 1.0.0: major, minor and fix level in the bytes 2, 1 and 0. */
	public static final long VERSION1_0_0 = 0x010000L;

	/** The value of an empty metadata list. */
	public static final long NULL_METADATA = -1;
}
