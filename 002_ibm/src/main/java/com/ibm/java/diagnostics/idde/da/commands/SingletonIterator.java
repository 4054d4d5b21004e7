/*
 * Yields the given object once, after which hasNext is false. next does not check, so repeated
 * calls return the same object.
 */
package com.ibm.java.diagnostics.idde.da.commands;

import java.util.Iterator;

public class SingletonIterator implements Iterator {

	private final Object obj;
	private boolean next = true;
	public SingletonIterator(Object item) {
		obj = item;
	}
	
	public boolean hasNext() {
		return next;
	}

	public Object next() {
		next = false;
		return obj;
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}

}
