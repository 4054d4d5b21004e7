/*
 * Copies a java/util/LinkedList object from a DTFJ image into an in-memory LinkedList of element
 * ObjectWrappers, in list order. setParent binds and type-checks the image object, and it must run
 * before any data access because the initializer reads theJavaObject. The initializer walks the
 * circular chain of entries that starts after the header entry. It stops chains that never return
 * to the header and checks the total against the size field. getData, iterator and size read data
 * only after checkInitialization.
 */
package com.ibm.dtfj.analyzer.j2se.wrappers.jre142;

import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.helpers.base.CollectionWrapperBase;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.util.AnalyzerException;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;
import com.ibm.dtfj.analyzer.util.InitializationHelper;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.java.JavaObject;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * WrappedCollection implementation for the JRE's basic linked list type.
 * This implementation extracts all data items into a linked list, in the original collection's order.
 * 
 */
public class LinkedListWrapper extends CollectionWrapperBase
{	
	public static LinkedListWrapper getInstance(IAnalyzerContext context, JavaObject parent) {
		return (LinkedListWrapper) getInstance(context, LinkedListWrapper.class.getName(), parent);
	}
	
	/* (non Javadoc)
	 * Rejects parents that are not instances of java/util/LinkedList.
	 */
	public void setParent(Object parent)
	{
		assert theJavaObject == null;
		super.setParent(parent);
		theJavaObject = (JavaObject) parent;
		
		if (!this.isInstanceOf("java/util/LinkedList")) {
			throw new IllegalArgumentException(
					"Attempting to initialize a LinkedListWrapper with an object of the wrong type: " + IdentityStringHelper.buildIdentString(parent));
		}
	}
	
	private InitializationHelper initializationHelper = new InitializationHelper(this) {
		public void initialize() throws DTFJException
		{
			ObjectWrapper ojo = ObjectWrapper.getInstance(getContext(), theJavaObject);
			int size = ojo.getValueAtPath("size").getIntegerValue();
			// Bounds the number of loop steps, so a chain that never returns to the header throws
			// instead of walking forever.
			int maxCount = 2 * size; // Circular List in entry
			data = new Data();
			
			// The header is a sentinel that holds no element; the real entries start at its next
			// field.
			ObjectWrapper header = ojo.getValueAtPath("header");
			if(null == header) {
				throw new AnalyzerException("LinkedListWrapper.initialize() was expecting a header, found null");
			}
			ObjectWrapper entry = header.getValueAtPath("next");
			ImagePointer headerID = header.getJavaObjectValue().getID();
			
			// The walk stops on a null next or on reaching the header again. The header is matched
			// by ObjectWrapper equality or by its image address, so a distinct wrapper for the
			// same header object still ends the loop. An empty list has header.next pointing back
			// at the header and adds nothing.
			while (entry != null && !entry.equals(header) && ! entry.getJavaObjectValue().getID().equals(headerID)) { // Circular List in entry beginning
				ObjectWrapper element = entry.getValueAtPath("element");
				ObjectWrapper next = entry.getValueAtPath("next");
					
				data.linkedList.add(element);
				if (next != null) entry = next;
				else entry = null;
				// The post-decrement lets the count drop below zero before failing: with size 1,
				// maxCount starts at 2 and the check throws right after the fourth element is
				// added.
				if(maxCount-- < 0) 
					throw new AnalyzerException("LinkedListWrapper.initialize() was expecting {0} entries, but found an infinite loop", new Object[]{new Integer(size)});
			}					
			// A chain that returns to the header too early or too late still fails here, even when
			// no cycle was detected.
			if (data.linkedList.size() != size)
				throw new AnalyzerException("LinkedListWrapper.initialize() was expecting {0} entries, found {1}", new Object[]{new Integer(size), new Integer(data.linkedList.size())});
		}	
	};
	
	private JavaObject theJavaObject;
	private Data data;
	
	public class Data
	{
		LinkedList linkedList;
		
		Data()
		{
			linkedList = new LinkedList();
		}
		
		/**
		 * Leaves the underlying list unset, for use by subclasses.
		 */
		protected Data(boolean subclass)
		{
			// A subclass using this constructor must assign linkedList before size, get or
			// iterator is called, because each of them dereferences it.
			linkedList = null;
		}
		
		public int size() {return linkedList.size(); }
		/**
		 * Index lookup on a LinkedList walks the list, so its cost grows with the index.
		 */
		public ObjectWrapper get(int index) 		{ return (ObjectWrapper)linkedList.get(index); }
		public Iterator iterator() { return linkedList.iterator(); }
	}
	
	public Data getData() throws DTFJException {
		initializationHelper.checkInitialization();
		return this.data;
	}
	
	public Iterator iterator()
	{
		// A DTFJException from initialization is rethrown as an IllegalStateException with the
		// original as its cause, because this method declares no checked exception.
		try {
			return getData().iterator();
		} catch (DTFJException e) {
			IllegalStateException e2 = new IllegalStateException("Error during LinkedListWrapper initialization");
			e2.initCause(e);
			throw e2;
		}
	}

	public int size() {
		try {
			// Returns the number of elements gathered, which the check in initialize forces to
			// equal the image's size field.
			return getData().size();
		} catch (DTFJException e) {
			IllegalStateException e2 = new IllegalStateException("Error during LinkedListWrapper initialization");
			e2.initCause(e);
			throw e2;
		}
	}
}
