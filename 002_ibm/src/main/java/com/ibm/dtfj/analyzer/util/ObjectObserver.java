package com.ibm.dtfj.analyzer.util;

import com.ibm.dtfj.java.JavaObject;

/**
 * Observer interface for Java iterator
 *
 */
public interface ObjectObserver {
	
	/**
	 * domain is the iterator's getHeap() at the time of the call. It is null if the iterator has
	 * no heap.
	 */
	public void processObject(Object domain, JavaObject obj);

}
