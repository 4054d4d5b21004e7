/*
 * Gives read-only access to a HashSet found in a dump by reusing the wrapper for the HashMap held
 * in its "map" field. setParent binds and type-checks the dump object. getData has the helper
 * check initialization; its initialize() resolves the map and builds a Data view. Data, and the
 * size() and iterator() methods that delegate to it, read the map wrapper's keys, so the set's
 * elements are the map's keys in bucket order.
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

public class HashSetWrapper
	extends CollectionWrapperBase
{
	
	private JavaObject theJavaObject;
		
	/**
	 * Obtain an instance of the HashSetWrapper class.
	 * 
	 * @return a HashSetWrapper reference.
	 */
	public static HashSetWrapper getInstance(IAnalyzerContext context, JavaObject parent) {
		return (HashSetWrapper)getInstance(context, HashSetWrapper.class.getName(), parent);
	}

	/**
	 * Takes a JavaObject; the assert guards against binding a second parent, and an object that is
	 * not a HashSet is rejected after it has been stored.
	 */
	public void setParent(Object parent) {
		assert(theJavaObject == null);
		super.setParent(parent);
		theJavaObject = (JavaObject)parent;
		
		if (!this.isInstanceOf("java/util/HashSet")) {
			throw new IllegalArgumentException("Attempting to initialize a HashSetWrapper with an object of the wrong type: " +
					IdentityStringHelper.buildIdentString(parent));
		}
	}

	private HashMapWrapper underlyingMap;
	
	private InitializationHelper initializationHelper =
		new InitializationHelper(this) {
			public void initialize() throws DTFJException {
				// The underlying collection is stored as a HashMap, pointed to by a field
				// "map".  Use HashMapWrapper to access HashMap contents.
				
				ObjectWrapper ojo = ObjectWrapper.getInstance(getContext(), theJavaObject);
				// The map's entries are read by underlyingMap.getData(), which Data calls on each
				// size() and iterator(), so a malformed map shows up there as an
				// IllegalStateException rather than here.
				JavaObject w = ojo.getValueAtPath("map").getJavaObjectValue();
				underlyingMap = HashMapWrapper.getInstance(getContext(), w);
				data = new Data();
			}	
		};
		
	private Data data;
	
	public class Data {
		
		public int size() {
			try {
				return underlyingMap.getData().size();
			} catch (DTFJException e) {
				IllegalStateException e2 = new IllegalStateException(
					"Error during HashSetWrapper initialization");
				e2.initCause(e);
				throw e2;
			}
		}
		public Iterator iterator() {
			try {
				// The map's key set holds the set's elements as ObjectWrapper values, in the order
				// the map wrapper loaded them.
				return underlyingMap.getData().keySet().iterator();
			} catch (DTFJException e) {
				IllegalStateException e2 = new IllegalStateException(
					"Error during HashSetWrapper initialization");
				e2.initCause(e);
				throw e2;
			}
		}	
	}
	
	public Data getData() throws DTFJException {
		initializationHelper.checkInitialization();
		return data;		
	}

	/**
	 * iterator() and size() declare no checked exceptions, so a DTFJException from initialization
	 * is rethrown as an IllegalStateException carrying it as the cause.
	 */
	public Iterator iterator() {
		try {
			return getData().iterator();
		} catch (DTFJException e) {
			IllegalStateException e2 = new IllegalStateException(
					"Error during HashSetWrapper initialization");
			e2.initCause(e);
			throw e2;
		}
	}

	public int size() {
		try {
			return getData().size();
		} catch (DTFJException e) {
			IllegalStateException e2 = new IllegalStateException(
					"Error during HashSetWrapper initialization");
			e2.initCause(e);
			throw e2;
		}
	}
}
