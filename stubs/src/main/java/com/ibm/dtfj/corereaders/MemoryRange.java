/*
 * Stand-in for the core-reader framework's MemoryRange (com.ibm.dtfj.corereaders), which can't be had:
 * one stretch of the dumped process's memory and where its bytes lie in the core file.
 */
package com.ibm.dtfj.corereaders;

/**
 * A range of the dumped address space, held in the core file from a file offset on.
 */
public class MemoryRange {

	private final long virtualAddress;
	private final long fileOffset;
	private final long size;
	private final String name;

	/**
	 * @param virtualAddress address of the range in the dumped process
	 * @param fileOffset where the range's bytes start in the core file
	 * @param size number of bytes
	 * @param name what the range holds
	 */
	public MemoryRange(long virtualAddress, long fileOffset, long size, String name) {
		this.virtualAddress = virtualAddress;
		this.fileOffset = fileOffset;
		this.size = size;
		this.name = name;
	}

	public long getVirtualAddress() {
		return virtualAddress;
	}

	public long getFileOffset() {
		return fileOffset;
	}

	public long getSize() {
		return size;
	}

	public String getName() {
		return name;
	}
}
