package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.MemoryAccessException;
import java.util.Iterator;

/**
 * Stand-in for the dump API type of this name (the real library reads memory dumps and cannot be had here):
 * only the members that the project calls. The implementation that answers them is in
 * com.ibm.dtfj.image.j9 (a dump description read from XML).
 */
public interface JavaMethod extends JavaMember {
	public Iterator getBytecodeSections();
	public JavaClass getDeclaringClass() throws CorruptDataException, DataUnavailable;
	public String getName() throws CorruptDataException;
	public Iterator getCompiledSections();
	public String getSignature() throws CorruptDataException;
	public int getModifiers() throws CorruptDataException, DataUnavailable, MemoryAccessException;
}
