package com.ibm.dtfj.image;

/**
 * Stand-in for the dump API exception of this name (the real library reads memory dumps and cannot be had here).
 */
public class DTFJException extends Exception {
	private static final long serialVersionUID = 1L;

	public DTFJException() {
		super();
	}

	public DTFJException(String description) {
		super(description);
	}
}
