/*
 * Rejects objects marked in the given mark set and never accepts any, so an unmarked object is
 * neither accepted nor rejected.
 */
package com.ibm.dtfj.analyzer.util.filter;

import com.ibm.dtfj.analyzer.util.ObjectMarkSet;
import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.java.JavaObject;

/**
 * Reject objects marked with a mark set.
 */
public class MarkedReject extends MarkedFilter {
	public MarkedReject(ObjectMarkSet marks) {
		super(marks);
	}
	public boolean acceptObject(JavaHeap heap, JavaObject obj) {
		return false;
	}
	public boolean rejectObject(JavaHeap heap, JavaObject obj) {
		return matched(obj);
	}
}
