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
public interface JavaMonitor {
	public JavaThread getOwner() throws CorruptDataException;
	public Iterator getEnterWaiters();
	public Iterator getNotifyWaiters();
	public String getName() throws CorruptDataException, DataUnavailable, MemoryAccessException;
	public JavaObject getObject();
	public ImagePointer getID();
}
