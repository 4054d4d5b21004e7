package com.ibm.dtfj.image;

import java.net.URI;
import java.util.Iterator;
import java.util.Properties;

/**
 * Stand-in for the dump API type of this name (the real library reads memory dumps and cannot be had here):
 * only the members that the project calls. The implementation that answers them is in
 * com.ibm.dtfj.image.j9 (a dump description read from XML).
 */
public interface Image {
	public Iterator getAddressSpaces();
	public String getProcessorType() throws DataUnavailable, CorruptDataException;
	public String getProcessorSubType() throws DataUnavailable, CorruptDataException;
	public int getProcessorCount() throws DataUnavailable;
	public String getSystemType() throws DataUnavailable, CorruptDataException;
	public String getSystemSubType() throws DataUnavailable, CorruptDataException;
	public long getInstalledMemory() throws DataUnavailable;
	public long getCreationTime() throws DataUnavailable;
	public String getHostName() throws DataUnavailable, CorruptDataException;
	public Iterator getIPAddresses() throws DataUnavailable;
	public void close();
	public Properties getProperties();
	public URI getSource();
	public long getCreationTimeNanos() throws DataUnavailable, CorruptDataException;
}
