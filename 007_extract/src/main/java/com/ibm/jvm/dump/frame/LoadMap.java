package com.ibm.jvm.dump.frame;

/**
 * A module (executable or library) loaded in the target process, and the addresses it covers.
 */
public class LoadMap {

	String name;
	long start;
	long size;

	public LoadMap(String name, long start, long size) {
		this.name = name;
		this.start = start;
		this.size = size;
	}

	boolean contains(long address) {
		return address >= start && address - start < size;
	}
}
