package com.ibm.dtfj.analyzer.util.filter;

import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.java.JavaObject;

/**
 * Only accept objects matching the size range
 */
public class SizeAccept extends SizeFilter {
	/**
	 * The bounds are inclusive and are not validated.
	 */
	public SizeAccept(long low, long high) {
		super(low, high);
	}
	/**
	 * Rejects nothing, so only objects in the size range are accepted.
	 */
	public boolean rejectObject(JavaHeap heap, JavaObject obj) {
		return false;
	}
}
