package com.ibm.dtfj.analyzer.util.filter;

import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.java.JavaObject;

/**
 * Interface to DTFJ based filter
 */
public interface ObjectFilter {
	/**
	 * Does the object match this filter
	 * @param obj object found on heap
	 * @return true if object matches
	 */
	public boolean acceptObject(JavaHeap heap, JavaObject obj);
	/**
	 * Does the object not match this filter
	 * @param obj object found on heap
	 * @return true if object is not matched
	 */
	public boolean rejectObject(JavaHeap heap, JavaObject obj);
}
