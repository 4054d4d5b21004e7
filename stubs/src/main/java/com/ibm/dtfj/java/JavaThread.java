package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageThread;
import java.util.Iterator;

/**
 * Stand-in for the dump API type of this name (the real library reads memory dumps and cannot be had here):
 * only the members that the project calls. The implementation that answers them is in
 * com.ibm.dtfj.image.j9 (a dump description read from XML).
 */
public interface JavaThread {
	public JavaObject getObject() throws CorruptDataException;
	public Iterator getStackSections();
	public String getName() throws CorruptDataException;
	public ImageThread getImageThread() throws CorruptDataException, DataUnavailable;
	public Iterator getStackFrames();
	public ImagePointer getJNIEnv() throws CorruptDataException;
	public int getState() throws CorruptDataException;
	public int getPriority() throws CorruptDataException;
}
