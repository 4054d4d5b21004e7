package com.ibm.dtfj.image;

/**
 * Stand-in for the dump API exception of this name (the real library reads memory dumps and cannot be had here).
 */
public class MemoryAccessException extends DTFJException {
	private static final long serialVersionUID = 1L;
	private final ImagePointer pointer;

	public MemoryAccessException(ImagePointer pointer, String description) {
		super(description);
		this.pointer = pointer;
	}

	public ImagePointer getPointer() throws CorruptDataException {
		return pointer;
	}
}
