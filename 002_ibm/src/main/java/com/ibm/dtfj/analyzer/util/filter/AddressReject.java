/*
 * Rejects objects whose address falls in the inclusive range given to the constructor, and never
 * accepts any object, whatever its address.
 */
package com.ibm.dtfj.analyzer.util.filter;

import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.java.JavaObject;

/**
 * Reject objects using the specified address range.
 */
public class AddressReject extends AddressFilter {
	public AddressReject(long low, long high) {
		super(low, high);
	}
	public boolean acceptObject(JavaHeap heap, JavaObject obj) {
		return false;
	}
	public boolean rejectObject(JavaHeap heap, JavaObject obj) {
		return matched(obj);
	}
}
