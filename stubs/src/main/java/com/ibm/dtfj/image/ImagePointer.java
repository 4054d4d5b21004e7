package com.ibm.dtfj.image;

/**
 * Stand-in for the dump API type of this name (the real library reads memory dumps and cannot be had here):
 * only the members that the project calls. The implementation that answers them is in
 * com.ibm.dtfj.image.j9 (a dump description read from XML).
 */
public interface ImagePointer {
	public long getAddress();
	public ImagePointer add(long arg0);
	public byte getByteAt(long arg0) throws CorruptDataException, DataUnavailable, MemoryAccessException;
	public long getLongAt(long arg0) throws CorruptDataException, MemoryAccessException;
	public int getIntAt(long arg0) throws CorruptDataException, MemoryAccessException;
	public ImageAddressSpace getAddressSpace() throws CorruptDataException, DataUnavailable, MemoryAccessException;
}
