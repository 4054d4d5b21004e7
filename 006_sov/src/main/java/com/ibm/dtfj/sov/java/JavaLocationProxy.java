/*
 * Describes where a Java stack frame stands: its address, source line and file, method,
 * compilation level and base pointer. Line and file may be unavailable, and every call but
 * getBasePointer may report corrupt data.
 */
package com.ibm.dtfj.sov.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.sov.image.ImagePointerProxy;

/**
 * The place in a method that a Java stack frame has reached.
 */
public interface JavaLocationProxy {

	public ImagePointerProxy getAddress() throws CorruptDataException;

	public int getLineNumber() throws DataUnavailable, CorruptDataException;

	public String getFilename() throws DataUnavailable, CorruptDataException;

	public int getCompilationLevel() throws CorruptDataException;

	public JavaMethodProxy getMethod() throws CorruptDataException;

	public ImagePointerProxy getBasePointer();
}
