/*
 * Accepts objects the inherited test reports as arrays, and never rejects any object.
 */
package com.ibm.dtfj.analyzer.util.filter;

import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.java.JavaObject;

/**
 * Only accept array objects
 */
public class ArrayAccept extends ArrayFilter {
	public boolean rejectObject(JavaHeap heap, JavaObject obj) {
		return false;
	}
}
