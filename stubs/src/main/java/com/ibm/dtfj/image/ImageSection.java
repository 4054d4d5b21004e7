package com.ibm.dtfj.image;

import java.util.Properties;

/**
 * Stand-in for the dump API type of this name (the real library reads memory dumps and cannot be had here):
 * only the members that the project calls. The implementation that answers them is in
 * com.ibm.dtfj.image.j9 (a dump description read from XML).
 */
public interface ImageSection {
	public ImagePointer getBaseAddress();
	public String getName();
	public long getSize();
	public boolean isExecutable() throws DataUnavailable;
	public boolean isReadOnly() throws DataUnavailable;
	public boolean isShared() throws DataUnavailable;
	public Properties getProperties();
}
