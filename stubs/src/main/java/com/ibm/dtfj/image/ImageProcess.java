package com.ibm.dtfj.image;

import java.util.Iterator;
import java.util.Properties;

/**
 * Stand-in for the dump API type of this name (the real library reads memory dumps and cannot be had here):
 * only the members that the project calls. The implementation that answers them is in
 * com.ibm.dtfj.image.j9 (a dump description read from XML).
 */
public interface ImageProcess {
	public Iterator getRuntimes();
	public String getCommandLine() throws DataUnavailable, CorruptDataException;
	public Properties getEnvironment() throws DataUnavailable, CorruptDataException;
	public String getID() throws DataUnavailable, CorruptDataException;
	public Iterator getLibraries() throws DataUnavailable, CorruptDataException;
	public ImageModule getExecutable() throws DataUnavailable, CorruptDataException;
	public Iterator getThreads();
	public ImageThread getCurrentThread() throws CorruptDataException;
	public int getSignalNumber() throws DataUnavailable, CorruptDataException;
	public String getSignalName() throws DataUnavailable, CorruptDataException;
	public int getPointerSize();
	public Properties getProperties();
}
