package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.MemoryAccessException;

/**
 * Stand-in for the dump API type of this name (the real library reads memory dumps and cannot be had here):
 * only the members that the project calls. The implementation that answers them is in
 * com.ibm.dtfj.image.j9 (a dump description read from XML).
 */
public interface JavaVMOption {
	public String getOptionString() throws CorruptDataException, DataUnavailable, MemoryAccessException;
	public ImagePointer getExtraInfo() throws CorruptDataException, DataUnavailable, MemoryAccessException;
}
