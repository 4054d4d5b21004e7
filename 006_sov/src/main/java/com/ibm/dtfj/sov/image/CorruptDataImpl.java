package com.ibm.dtfj.sov.image;

import com.ibm.dtfj.image.CorruptData;
import com.ibm.dtfj.image.ImagePointer;

/**
 * Data in an image that could not be read or made sense of, and where it is.
 */
public class CorruptDataImpl implements CorruptData {

	private ImagePointer address;

	private String description;

	public CorruptDataImpl(ImagePointer address, String description) {
		this.address = address;
		this.description = description;
	}

	public ImagePointer getAddress() {
		return address;
	}

	/**
	 * The description, with the address in hex when there is one.
	 */
	public String toString() {
		if (address == null) {
			return description;
		}
		return description + " at 0x" + Long.toHexString(address.getAddress());
	}
}
