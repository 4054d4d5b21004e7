package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.MemoryAccessException;
import java.util.Iterator;

/**
 * Stand-in for the dump API type of this name (the real library reads memory dumps and cannot be had here):
 * only the members that the project calls. The implementation that answers them is in
 * com.ibm.dtfj.image.j9 (a dump description read from XML).
 */
public interface JavaObject {
	public void arraycopy(int arg0, Object arg1, int arg2, int arg3) throws CorruptDataException, MemoryAccessException;
	public int getArraySize() throws CorruptDataException;
	public long getHashcode() throws DataUnavailable, CorruptDataException;
	public JavaHeap getHeap() throws CorruptDataException, DataUnavailable;
	public ImagePointer getID();
	public JavaClass getJavaClass() throws CorruptDataException;
	public long getPersistentHashcode() throws DataUnavailable, CorruptDataException;
	public Iterator getReferences();
	public Iterator getSections();
	public long getSize() throws CorruptDataException;
	public boolean isArray() throws CorruptDataException;
}
