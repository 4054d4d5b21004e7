package com.ibm.dtfj.image;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the dump API type of this name (the real library reads memory dumps and cannot be had here):
 * only the members that the project calls. The implementation that answers them is in
 * com.ibm.dtfj.image.j9 (a dump description read from XML).
 */
public interface ImageFactory {
	public Image getImage(File arg0) throws CorruptDataException, DataUnavailable, MemoryAccessException, IOException;
	public Image getImage(File arg0, File arg1) throws CorruptDataException, DataUnavailable, MemoryAccessException;
	public int getDTFJMajorVersion();
	public int getDTFJMinorVersion();
	public int getDTFJModificationLevel();
}
