/*
 * Reads a java/util/concurrent/ConcurrentLinkedQueue from a heap into a list of ObjectWrapper
 * items in queue order. setParent rejects objects of any other type. The initialize callback is
 * reached through checkInitialization from getData and follows the node chain from head. iterator
 * and size expose the list and turn DTFJ failures into unchecked exceptions.
 */
package com.ibm.dtfj.analyzer.j2se.wrappers;

import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.helpers.base.CollectionWrapperBase;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;
import com.ibm.dtfj.analyzer.util.InitializationHelper;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaObject;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * A wrapper for java.util.concurrent.ConcurrentLinkedQueue(s)
 */
public class ConcurrentLinkedQueueWrapper extends CollectionWrapperBase {
	
	public static ConcurrentLinkedQueueWrapper getInstance(IAnalyzerContext context, JavaObject parent) {
		return((ConcurrentLinkedQueueWrapper)CollectionWrapperBase.getInstance(context, ConcurrentLinkedQueueWrapper.class.getName(), parent));
	}

	public void setParent(Object parent) {
		super.setParent(parent);
		
		if (!isInstanceOf("java/util/concurrent/ConcurrentLinkedQueue")) {
			throw(new IllegalArgumentException("Attempting to initialize a ConcurrentLinkedQueueWrapper"
					+" with an object of the wrong type: "+IdentityStringHelper.buildIdentString(parent)));
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	//
	// Initialization
	//
	///////////////////////////////////////////////////////////////////////////////////////////

	private InitializationHelper initializationHelper = new InitializationHelper(this) {
		// Follows "next" from head, collecting items in queue order. The tail field may lag
		// behind the last node, so the chain ends at the first null "next" wherever tail points.
		public void initialize() throws DTFJException {
			// Created before the head check so that an empty queue yields a list of size 0 instead
			// of null data.
			data = new Data();
			ObjectWrapper head = getValueAtPath("head");
			if (head==null) return; // empty queue
			ObjectWrapper next;
			// Visits every node, including those with no item; e.g. nodes holding A, null and B
			// give a list of A then B, with size 2.
			for (ObjectWrapper node=head; node!=null; node=next) {
				ObjectWrapper item=node.getValueAtPath("item");
				if (item!=null) data.linkedList.add(item); // "item==null" just means the node has been unlinked
				next = node.getValueAtPath("next"); 
			}
		}
	};

	///////////////////////////////////////////////////////////////////////////////////////////
	//
	// Retrievers
	//
	///////////////////////////////////////////////////////////////////////////////////////////

	public class Data {
		LinkedList linkedList;
		
		Data() {
			linkedList = new LinkedList();
		}

		protected Data(boolean subclass) {
			linkedList = null;
		}

		public int size() {
			return(linkedList.size());
		}

		/**
		 * LinkedList.get walks from the nearer end, so indexed access costs time in proportion to
		 * the distance.
		 */
		public ObjectWrapper get(int index) {
			return((ObjectWrapper)linkedList.get(index));
		}

		public Iterator iterator() {
			return(linkedList.iterator());
		}
	}
	
	/**
	 * Null until initialize has run, so read it through getData.
	 */
	private Data data;
	
	public Data getData() throws DTFJException {
		initializationHelper.checkInitialization();
		return(data);
	}

	//////////////////////////////////////////////////////////////////////////////////
	//
	// CollectionWrapperBase methods
	//
	//////////////////////////////////////////////////////////////////////////////////

	public Iterator iterator() {
		try {
			return(getData().iterator());
		} catch (DTFJException e) {
			// iterator declares no checked exceptions, so an initialization failure is rethrown
			// unchecked with the DTFJ exception as its cause.
			IllegalStateException e2 = new IllegalStateException("Error during ConcurrentLinkedQueueWrapper initialization");
			e2.initCause(e);
			throw(e2);
		}
	}
	
	/**
	 * On first use, size forces the full chain walk, since it goes through getData.
	 */
	public int size() {
		try {
			return(getData().size());
		} catch (DTFJException e) {
			IllegalStateException e2 = new IllegalStateException("Error during ConcurrentLinkedQueueWrapper initialization");
			e2.initCause(e);
			throw(e2);
		}
	}

}
