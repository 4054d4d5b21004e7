/*
 * Matches objects that the given ObjectMarkSet reports as marked; subclasses turn this single test
 * into accept or reject answers.
 */
package com.ibm.dtfj.analyzer.util.filter;

import com.ibm.dtfj.analyzer.util.ObjectMarkSet;
import com.ibm.dtfj.java.JavaObject;

/**
 * Accept or reject objects from a marks set.
 */
public class MarkedFilter extends BaseFilter {
	/**
	 * Must be non-null, because matched calls isMarked on it without a check.
	 */
	private ObjectMarkSet marks;
	public MarkedFilter(ObjectMarkSet marks) {
		this.marks = marks;
	}
	
	protected boolean matched(JavaObject obj) {
		if(marks.isMarked(obj)) {
			return true;
		}
		return false;
	}
}
