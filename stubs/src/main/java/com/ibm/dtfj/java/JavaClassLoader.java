package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;
import java.util.Iterator;

/**
 * Stand-in for the dump API type of this name (the real library reads memory dumps and cannot be had here):
 * only the members that the project calls. The implementation that answers them is in
 * com.ibm.dtfj.image.j9 (a dump description read from XML).
 */
public interface JavaClassLoader {
	public Iterator getCachedClasses();
	public Iterator getDefinedClasses();
	public JavaObject getObject() throws CorruptDataException;
	public JavaClass findClass(String arg0) throws CorruptDataException;
}
