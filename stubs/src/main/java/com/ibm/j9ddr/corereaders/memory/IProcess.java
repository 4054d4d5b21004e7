/*
 * Stand-in for the DDR library's process (com.ibm.j9ddr.corereaders.memory), which can't be had here: the
 * memory of one process of a dump. Only the members that the project and the DDR stand-ins call.
 */
package com.ibm.j9ddr.corereaders.memory;

import com.ibm.dtfj.image.ImagePointer;

import java.util.Collection;

/**
 * The memory of a process.
 */
public interface IProcess {
	/**
	 * @return the process's memory ranges
	 */
	public Collection<? extends IMemoryRange> getMemoryRanges();

	/**
	 * @return a pointer to an address of the process's memory
	 */
	public ImagePointer getPointer(long address);
}
