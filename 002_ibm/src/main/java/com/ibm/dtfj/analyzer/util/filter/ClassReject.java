package com.ibm.dtfj.analyzer.util.filter;

import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.java.JavaObject;

/**
 * Reject objects using the class name and optionally all superclasses.
 */
public class ClassReject extends ClassFilter {
	/**
	 * Constructor
	 * @param cls class name with '.' or '/' delimiters and optional trailing *
	 *        If class name ends in * then accept all classes with that prefix name.
	 */
	public ClassReject(String cls) {
		// The wildcard and separator handling are inherited from ClassFilter.
		super(cls);
	}
	/**
	 * Constructor
	 * @param cls class name with '.' or '/' delimiters and optional trailing *
	 *        If class name ends in * then accept all classes with that prefix name.
	 * @param supercls if true then all super classes of object are checked
	 */
	public ClassReject(String cls, boolean supercls) {
		// With supercls true, an object is rejected if any class in its superclass chain matches.
		super(cls, supercls);
	}
	/**
	 * Never accepts; this filter can only remove objects.
	 */
	public boolean acceptObject(JavaHeap heap, JavaObject obj) {
		return false;
	}
	/**
	 * Objects of matching classes are rejected; all other objects are left undecided.
	 */
	public boolean rejectObject(JavaHeap heap, JavaObject obj) {
		return matched(obj);
	}
}
