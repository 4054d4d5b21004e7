package com.ibm.dtfj.image;

import java.util.Iterator;
import java.util.Properties;

/**
 * Stand-in for the dump API type of this name (the real library reads memory dumps and cannot be had here):
 * only the members that the project calls. The implementation that answers them is in
 * com.ibm.dtfj.image.j9 (a dump description read from XML).
 */
public interface ImageThread {
	public Iterator getStackSections();
	public String getID() throws CorruptDataException;
	public Properties getProperties();
	public Iterator getStackFrames() throws CorruptDataException, DataUnavailable, MemoryAccessException;
	public Iterator getRegisters();
}
