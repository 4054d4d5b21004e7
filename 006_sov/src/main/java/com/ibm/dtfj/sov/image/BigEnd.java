/*
 * Decodes a byte array as a big-endian unsigned integer, first byte most significant.
 */
package com.ibm.dtfj.sov.image;

public class BigEnd implements WordType {

	public long toLong(byte pattern[]) {
		long retval=0;
		for (int off=0; off < pattern.length; off++) {
			retval <<= 8;
			retval += pattern[off] & 0xff;
		}
		return retval;
	}
}
