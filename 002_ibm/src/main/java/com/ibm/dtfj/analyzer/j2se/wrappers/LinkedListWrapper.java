package com.ibm.dtfj.analyzer.j2se.wrappers;

import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.helpers.base.CollectionWrapperBase;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.util.AnalyzerException;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;
import com.ibm.dtfj.analyzer.util.InitializationHelper;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaObject;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Wraps a java/util/LinkedList and copies its elements in list order on the first getData call.
 */
public class LinkedListWrapper
	extends CollectionWrapperBase
{

	private JavaObject theJavaObject;
	
	/**
	 * Obtain an instance of the LinkedListWrapper class.
	 * 
	 * @return a LinkedListWrapper reference.
	 */
	public static LinkedListWrapper getInstance(IAnalyzerContext context, JavaObject parent) {
		return (LinkedListWrapper)getInstance(context, LinkedListWrapper.class.getName(), parent);
	}
	
	public void setParent(Object parent) {
		assert(theJavaObject == null);
		super.setParent(parent);
		theJavaObject = (JavaObject)parent;

		if (!this.isInstanceOf("java/util/LinkedList")) {
			throw new IllegalArgumentException("Attempting to initialize a LinkedListWrapper with an object of the wrong type: " +
					IdentityStringHelper.buildIdentString(parent));
		}
	}

	private InitializationHelper initializationHelper =
		new InitializationHelper(this) {
			public void initialize() throws DTFJException {
				int i;
				ObjectWrapper ojo = ObjectWrapper.getInstance(getContext(), theJavaObject);
				int size = ojo.getValueAtPath("size").getIntegerValue();
				
				// This bounds the walk in case the chain cycles without returning to the header.
				// Because of the post-decrement test, it throws on node 2*size+2. For example,
				// size 3 gives maxCount 6, and the 8th node throws.
				int maxCount = 2 * size;
				// Data is a LinkedList.
				data = new Data();
						
				ObjectWrapper header = ojo.getValueAtPath("header");
							
				// The underlying Java LinkedList is stored as an circular linked list of LinkedList.Entry objects
				// The LinkedList uses a dummy "header" object to represent the starting point of the list
				// (though it's identical to the end point of the list).
				
				if (header == null) {
					throw new AnalyzerException("LinkedListWrapper.initialize() was expecting a header, found null");
				}

				// The header holds no element itself. The walk starts at its successor and stops
				// on coming back to the header, as judged by equals.
				ObjectWrapper entry = header.getValueAtPath("next");
				
				// A null "next" also ends the walk. A chain that stops short of the header is then
				// caught by the size check below.
				while (entry != null && !entry.equals(header)) {
					ObjectWrapper element = entry.getValueAtPath("element");
					ObjectWrapper next = entry.getValueAtPath("next");
						
					data.linkedList.add(element);

					if (next != null) {
						entry = next;
					} else {
						entry = null;
					}
					
					// Sanity check.  We expect the linked list to be circular so it's easy to construct
					// a counting exit condition based on the size.
					
					if (maxCount-- < 0) {
						throw new AnalyzerException("LinkedListWrapper.initialize() was expecting {0} entries, but found an infinite loop",
							new Object[]{new Integer(size)});
					}
				}
		
				// Sanity check - did we find the number of entries we were expecting?
				if (data.linkedList.size() != size) {
					// The element count must match the list's "size" field, or the whole
					// initialization fails.
					throw new AnalyzerException("LinkedListWrapper.initialize() was expecting {0} entries, found {1}",
						new Object[]{new Integer(size),
									 new Integer(data.linkedList.size())});
				}

			}	
		};
		
	private Data data;
	
	public class Data {
		
		LinkedList linkedList;
		
		Data() {
			// There's an argument for subclassing LinkedList; one benefit is so that we
			// can override the operations that aren't allowed by the unmodifiable nature 
			// of this ObjectWrapper, another would be to allow us to lazily load elements
			// of the LinkedList.
			
			// For the time being keep things simple; just load everything up front.
			linkedList = new LinkedList();
		}	
		/**
		 * This constructor ignores its argument and leaves linkedList null. The accessors then
		 * throw NullPointerException unless linkedList is assigned.
		 */
		protected Data(boolean subclass) {
			linkedList = null;
		}
		
		public int size() { return linkedList.size(); }
		/**
		 * LinkedList.get walks from the nearer end, so indexed access costs time linear in the
		 * index.
		 */
		public ObjectWrapper get(int index) { return (ObjectWrapper) linkedList.get(index); }
		public Iterator iterator() { return linkedList.iterator(); }
	}
	
	public Data getData() throws DTFJException {
		// data is assigned only inside initialize, which must run before it is returned.
		initializationHelper.checkInitialization();
		return data;		
	}
	

	/**
	 * iterator and size cannot declare DTFJException, so it is wrapped in IllegalStateException
	 * with the cause attached.
	 */
	public Iterator iterator() {
		try {
			return getData().iterator();
		} catch (DTFJException e) {
			IllegalStateException e2 = new IllegalStateException(
					"Error during LinkedListWrapper initialization");
			e2.initCause(e);
			throw e2;
		}
	}

	public int size() {
		try {
			return getData().size();
		} catch (DTFJException e) {
			IllegalStateException e2 = new IllegalStateException(
					"Error during LinkedListWrapper initialization");
			e2.initCause(e);
			throw e2;
		}
	}
}
