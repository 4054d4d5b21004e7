/*
 * Stand-in for the core-reader framework's OldDump (com.ibm.dtfj.corereaders), which can't be had: the base of
 * the readers of native core files. It opens the core file, reads its pointers and strings, keeps what the reader
 * sets (system type, byte order), and keeps the registered readers, asking each whether it supports a file.
 */
package com.ibm.dtfj.corereaders;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Vector;

/**
 * Base of the core file readers. A reader registers its class from its static initialiser; the class has a
 * static <code>isSupportedDump(RandomAccessFile)</code> and a constructor taking the core {@link File}.
 */
public abstract class OldDump {

	private static Vector readers = new Vector();

	/** The open core file, read big-endian */
	protected RandomAccessFile _coreFile;
	/** Set by the reader: true for a core of a 32-bit process */
	protected boolean bIs32Bit;

	private int systemType;
	private boolean littleEndian;

	protected OldDump(File file) throws FileNotFoundException {
		_coreFile = new RandomAccessFile(file, "r");
	}

	/**
	 * Registers a reader class, to be asked by {@link #readerFor(File)}.
	 * @param reader a subclass with a static isSupportedDump(RandomAccessFile) and a (File) constructor
	 */
	protected static void registerDumpSupport(Class reader) {
		if (!readers.contains(reader)) {
			readers.add(reader);
		}
	}

	/**
	 * Lets each registered reader check the file; the first one that supports it reads it.
	 * @param file the core file
	 * @return the reader of the file, or null if no registered reader supports it
	 */
	public static OldDump readerFor(File file) throws IOException {
		for (Iterator it = readers.iterator(); it.hasNext();) {
			Class reader = (Class) it.next();
			try {
				boolean supported;
				RandomAccessFile raf = new RandomAccessFile(file, "r");
				try {
					supported = ((Boolean) reader.getMethod("isSupportedDump", new Class[] {RandomAccessFile.class})
							.invoke(null, new Object[] {raf})).booleanValue();
				} finally {
					raf.close();
				}
				if (supported) {
					return (OldDump) reader.getConstructor(new Class[] {File.class}).newInstance(new Object[] {file});
				}
			} catch (InvocationTargetException e) {
				throw new IOException("Reader " + reader.getName() + " failed on " + file, e.getCause());
			} catch (ReflectiveOperationException e) {
				throw new IOException("Reader " + reader.getName() + " cannot be used", e);
			}
		}
		return null;
	}

	/**
	 * Reads a pointer of the dumped process: 4 bytes (unsigned) for a 32-bit core, else 8 bytes.
	 */
	protected long readPtr() throws IOException {
		if (bIs32Bit) {
			return _coreFile.readInt() & 0xFFFFFFFFL;
		}
		return _coreFile.readLong();
	}

	/**
	 * Reads a string ended by a zero byte (or by the end of the file).
	 */
	protected String readString() throws IOException {
		StringBuffer buffer = new StringBuffer();
		int b;
		while ((b = _coreFile.read()) > 0) {
			buffer.append((char) b);
		}
		return buffer.toString();
	}

	protected void setSystemType(int type) {
		systemType = type;
	}

	public int getSystemType() {
		return systemType;
	}

	protected void setLittleEndian(boolean isLittleEndian) {
		littleEndian = isLittleEndian;
	}

	public boolean isLittleEndian() {
		return littleEndian;
	}

	/**
	 * @return the memory ranges that the core file holds
	 */
	protected abstract MemoryRange[] getRawMemoryRanges();

	/**
	 * @return the names of further files the dump refers to (the loaded modules)
	 */
	public abstract Iterator getAdditionalFileNames();

	/**
	 * @return the command line of the dumped process, or null if the core does not hold it
	 */
	public abstract String getCommandLine();
}
