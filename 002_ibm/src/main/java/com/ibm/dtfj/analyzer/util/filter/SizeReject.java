/*
 * Rejects objects whose size lies in the inclusive low to high range, and never accepts; an
 * unreadable size means no rejection.
 */
package com.ibm.dtfj.analyzer.util.filter;

import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.java.JavaObject;

/**
 * Reject objects matching the size range
 */
public class SizeReject extends SizeFilter {
	public SizeReject(long low, long high) {
		super(low, high);
	}
	public boolean acceptObject(JavaHeap heap, JavaObject obj) {
		return false;
	}
	public boolean rejectObject(JavaHeap heap, JavaObject obj) {
		return matched(obj);
	}
}
