package com.ibm.dtfj.analyzer.util.filter;

import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.java.JavaObject;

/**
 * Basic filter which accepts or rejects objects using a simple match test.
 */
public abstract class BaseFilter implements ObjectFilter {
	/**
	 * Object is not accepted if it does not match.
	 * @param heap JavaHeap out of which object was found.
	 * @param obj object found on heap
	 * @return true if obj is accepted
	 */
	public boolean acceptObject(JavaHeap heap, JavaObject obj) {
		// By default the accept and reject answers are exact opposites. One-sided subclasses
		// override one of them to return false.
		return matched(obj);
	}
	/**
	 * Object is rejected if it does not match.
	 * @param heap JavaHeap out of which object was found.
	 * @param obj object found on heap
	 * @return true if obj is rejected
	 */
	public boolean rejectObject(JavaHeap heap, JavaObject obj) {
		// An object that cannot be read for matching ends up here as not matched, so it is
		// rejected.
		return !matched(obj);
	}

	/**
	 * Does the object match this filter
	 * @param obj object found on heap
	 * @return true if object matches
	 */
	abstract protected boolean matched(JavaObject obj);
}
