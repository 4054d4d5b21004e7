package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.MemoryAccessException;

/**
 * Stand-in for the dump API type of this name (the real library reads memory dumps and cannot be had here):
 * only the members that the project calls. The implementation that answers them is in
 * com.ibm.dtfj.image.j9 (a dump description read from XML).
 */
public interface JavaField {
	public Object get(JavaObject arg0) throws CorruptDataException, MemoryAccessException;
	public boolean getBoolean(JavaObject arg0) throws CorruptDataException, MemoryAccessException;
	public byte getByte(JavaObject arg0) throws CorruptDataException, MemoryAccessException;
	public char getChar(JavaObject arg0) throws CorruptDataException, MemoryAccessException;
	public JavaClass getDeclaringClass() throws CorruptDataException, DataUnavailable;
	public double getDouble(JavaObject arg0) throws CorruptDataException, MemoryAccessException;
	public float getFloat(JavaObject arg0) throws CorruptDataException, MemoryAccessException;
	public int getInt(JavaObject arg0) throws CorruptDataException, MemoryAccessException;
	public long getLong(JavaObject arg0) throws CorruptDataException, MemoryAccessException;
	public int getModifiers() throws CorruptDataException;
	public String getName() throws CorruptDataException;
	public short getShort(JavaObject arg0) throws CorruptDataException, MemoryAccessException;
	public String getSignature() throws CorruptDataException;
	public String getString(JavaObject arg0) throws CorruptDataException, MemoryAccessException;
	public boolean isNestedPacked() throws CorruptDataException, MemoryAccessException;
	public boolean isNestedPackedArray() throws CorruptDataException, MemoryAccessException;
}
