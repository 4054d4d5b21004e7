package com.ibm.dtfj.sov.image;

/**
 * Decodes the bytes of a word read from an image into a value, in the byte order of the image.
 */
public interface WordType {

	public long toLong(byte pattern[]);
}
