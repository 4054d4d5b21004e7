package com.ibm.jvm.dump.frame;

/**
 * Reads the memory of the target process, at its virtual addresses.
 */
public abstract class TargetReader {

	/**
	 * Reads up to <code>length</code> bytes from <code>address</code> into the start of
	 * <code>array</code>, and returns how many were read: fewer where the memory held in the dump
	 * ends, 0 where the address is not in it.
	 */
	public abstract int readBytes(byte[] array, long address, int length);
}
