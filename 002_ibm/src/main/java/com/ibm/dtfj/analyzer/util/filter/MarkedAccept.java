package com.ibm.dtfj.analyzer.util.filter;

import com.ibm.dtfj.analyzer.util.ObjectMarkSet;
import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.java.JavaObject;

/**
 * Only accept objects marked with a mark set.
 */
public class MarkedAccept extends MarkedFilter {
	/**
	 * The mark set is kept by reference, so marks added later still affect matching.
	 */
	public MarkedAccept(ObjectMarkSet marks) {
		super(marks);
	}
	/**
	 * Rejects nothing, so only marked objects are accepted.
	 */
	public boolean rejectObject(JavaHeap heap, JavaObject obj) {
		return false;
	}
}
