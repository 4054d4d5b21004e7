package com.ibm.dtfj.sov.image;

/**
 * Thrown when a file is not in a format that the image readers understand.
 */
public class UnsupportedFormatException extends Exception {

	private static final long serialVersionUID = 1L;
}
