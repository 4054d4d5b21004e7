package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;
import java.util.Iterator;

/**
 * Stand-in for the dump API type of this name (the real library reads memory dumps and cannot be had here):
 * only the members that the project calls. The implementation that answers them is in
 * com.ibm.dtfj.image.j9 (a dump description read from XML).
 */
public interface JavaClass {
	public JavaClassLoader getClassLoader() throws CorruptDataException;
	public JavaClass getComponentType() throws CorruptDataException;
	public Iterator getConstantPoolReferences();
	public Iterator getDeclaredFields();
	public Iterator getDeclaredMethods();
	public ImagePointer getID();
	public long getInstanceSize() throws DataUnavailable, CorruptDataException;
	public Iterator getInterfaces();
	public int getModifiers() throws CorruptDataException;
	public String getName() throws CorruptDataException;
	public JavaObject getObject() throws CorruptDataException;
	public JavaObject getProtectionDomain() throws DataUnavailable, CorruptDataException;
	public Iterator getReferences();
	public JavaClass getSuperclass() throws CorruptDataException;
	public boolean isArray() throws CorruptDataException;
}
