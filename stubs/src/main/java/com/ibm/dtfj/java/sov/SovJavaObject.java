package com.ibm.dtfj.java.sov;

import com.ibm.dtfj.java.JavaObject;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.MemoryAccessException;

/**
 * Stand-in for the dump API type of this name (the real library reads memory dumps and cannot be had here):
 * only the members that the project calls. The implementation that answers them is in
 * com.ibm.dtfj.image.j9 (a dump description read from XML).
 */
public interface SovJavaObject extends JavaObject {
	public String getHeapAttributes() throws CorruptDataException, DataUnavailable, MemoryAccessException;
	public String getLockAttributes();
}
