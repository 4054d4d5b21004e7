/*
 * Stand-in for the DDR library's memory range (com.ibm.j9ddr.corereaders.memory), which can't be had here: one
 * range of a process's memory. Only the members that the project calls.
 */
package com.ibm.j9ddr.corereaders.memory;

/**
 * A range of memory in a process.
 */
public interface IMemoryRange {
	public long getBaseAddress();

	public long getSize();

	public String getName();
}
