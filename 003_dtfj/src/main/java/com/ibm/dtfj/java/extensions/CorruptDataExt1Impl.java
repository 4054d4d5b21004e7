/*
 * Pairs a CorruptData record with text describing the operation that found it; the address,
 * equality, hash and text all come from the wrapped record.
 */
package com.ibm.dtfj.java.extensions;

import com.ibm.dtfj.image.CorruptData;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.java.CorruptDataExt1;

/**
 * A class to extend CorruptData
 */
public class CorruptDataExt1Impl implements CorruptDataExt1 {
	private CorruptData corruptData;
	private String operation;

	public CorruptDataExt1Impl(CorruptData corruptData, String operation) {
		this.corruptData = corruptData;
		this.operation = operation;
	}

	public String getOperation() {
		return operation;
	}

	/**
	 * Unwraps another wrapper before comparing, so two wrappers whose operation texts differ are
	 * equal when their records are.
	 */
	public boolean equals(Object o) {
		if (o instanceof CorruptDataExt1Impl) {
			o = ((CorruptDataExt1Impl) o).corruptData;
		}
		return corruptData.equals(o);
	}

	public ImagePointer getAddress() {
		return corruptData.getAddress();
	}

	public int hashCode() {
		return corruptData.hashCode();
	}

	public String toString() {
		return corruptData.toString();
	}
}
