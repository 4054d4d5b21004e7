package com.ibm.dtfj.image;

/**
 * Stand-in for the dump API exception of this name (the real library reads memory dumps and cannot be had here).
 */
public class DataUnavailable extends DTFJException {
	private static final long serialVersionUID = 1L;

	public DataUnavailable() {
		super();
	}

	public DataUnavailable(String description) {
		super(description);
	}
}
