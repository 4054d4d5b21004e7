package com.ibm.java.diagnostics.core;

/**
 * Thrown when text does not hold a number that NumberUtils can read.
 */
public class NumberUtilsException extends Exception {

	private static final long serialVersionUID = 1L;

	public NumberUtilsException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
