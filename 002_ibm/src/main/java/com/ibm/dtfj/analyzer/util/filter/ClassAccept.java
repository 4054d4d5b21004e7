package com.ibm.dtfj.analyzer.util.filter;

import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.java.JavaObject;

/**
 * Accept objects using the class name.
 */
public class ClassAccept extends ClassFilter {
	/**
	 * Constructor
	 * @param cls class name with '.' or '/' delimiters and optional trailing *
	 *        If class name ends in * then accept all classes with that prefix name.
	 */
	public ClassAccept(String cls) {
		// The name is normalised and any '*' suffix is handled by ClassFilter.
		super(cls);
	}
	/**
	 * Constructor
	 * @param cls class name with '.' or '/' delimiters and optional trailing *
	 *        If class name ends in * then accept all classes with that prefix name.
	 * @param supercls if true then all super classes of object are checked
	 */
	public ClassAccept(String cls, boolean supercls) {
		// With supercls true, an object also matches if any superclass matches.
		super(cls, supercls);
	}
	/**
	 * Rejects nothing, so only matched classes are accepted and others are undecided.
	 */
	public boolean rejectObject(JavaHeap heap, JavaObject obj) {
		return false;
	}
}
