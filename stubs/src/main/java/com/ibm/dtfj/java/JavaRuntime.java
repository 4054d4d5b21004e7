package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.MemoryAccessException;
import java.util.Iterator;
import java.util.Properties;

/**
 * Stand-in for the dump API type of this name (the real library reads memory dumps and cannot be had here):
 * only the members that the project calls. The implementation that answers them is in
 * com.ibm.dtfj.image.j9 (a dump description read from XML).
 */
public interface JavaRuntime {
	public Iterator getCompiledMethods();
	public String getFullVersion() throws CorruptDataException;
	public Iterator getHeapRoots();
	public Iterator getHeaps();
	public Properties getJITProperties() throws DataUnavailable, CorruptDataException;
	public Iterator getJavaClassLoaders();
	public ImagePointer getJavaVM() throws CorruptDataException;
	public JavaVMInitArgs getJavaVMInitArgs() throws DataUnavailable, CorruptDataException;
	public Iterator getMemoryCategories() throws DataUnavailable;
	public Iterator getMemorySections(boolean arg0) throws DataUnavailable;
	public Iterator getMonitors();
	public JavaObject getObjectAtAddress(ImagePointer arg0) throws CorruptDataException, MemoryAccessException, DataUnavailable;
	public Iterator getThreads();
	public Object getTraceBuffer(String arg0, boolean arg1) throws CorruptDataException;
	public String getVersion() throws CorruptDataException;
	public boolean isJITEnabled() throws DataUnavailable, CorruptDataException;
	public long getStartTime() throws DataUnavailable, CorruptDataException;
	public long getStartTimeNanos() throws DataUnavailable, CorruptDataException;
}
