package com.ibm.dtfj.image;

import java.util.Iterator;
import java.util.Properties;

/**
 * Stand-in for the dump API type of this name (the real library reads memory dumps and cannot be had here):
 * only the members that the project calls. The implementation that answers them is in
 * com.ibm.dtfj.image.j9 (a dump description read from XML).
 */
public interface ImageAddressSpace {
	public ImageProcess getCurrentProcess();
	public Iterator getProcesses();
	public ImagePointer getPointer(long arg0);
	public Iterator getImageSections();
	public String getID() throws DataUnavailable, CorruptDataException;
	public Properties getProperties();
}
