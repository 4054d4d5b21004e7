package com.ibm.dtfj.analyzer.util.filter;

import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.java.JavaObject;

/**
 * Only accept those objects using the specified address range.
 */
public class AddressAccept extends AddressFilter {
	/**
	 * Rejects nothing, so only the inherited acceptObject decides; objects outside the range are
	 * neither accepted nor rejected.
	 */
	public AddressAccept(long low, long high) {
		super(low, high);
	}
	public boolean rejectObject(JavaHeap heap, JavaObject obj) {
		return false;
	}
}
