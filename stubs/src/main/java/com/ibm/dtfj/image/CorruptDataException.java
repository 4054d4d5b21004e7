package com.ibm.dtfj.image;

/**
 * Stand-in for the dump API exception of this name (the real library reads memory dumps and cannot be had here).
 */
public class CorruptDataException extends DTFJException {
	private static final long serialVersionUID = 1L;
	private final CorruptData corruptData;

	public CorruptDataException(CorruptData data) {
		super(String.valueOf(data));
		corruptData = data;
	}

	public CorruptDataException(String description) {
		super(description);
		corruptData = null;
	}

	public CorruptData getCorruptData() {
		return corruptData;
	}
}
