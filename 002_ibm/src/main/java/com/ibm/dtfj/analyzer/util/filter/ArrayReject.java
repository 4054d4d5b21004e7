/*
 * Rejects array objects and never accepts any; an object whose array test hits corrupt data is not
 * rejected.
 */
package com.ibm.dtfj.analyzer.util.filter;

import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.java.JavaObject;

/**
 * Reject array objects
 */
public class ArrayReject extends ArrayFilter {
	public boolean acceptObject(JavaHeap heap, JavaObject obj) {
		return false;
	}
	public boolean rejectObject(JavaHeap heap, JavaObject obj) {
		return matched(obj);
	}
}
