/*
 * Presents a java/util/TreeSet found in a dump as a set, by handing its work to a wrapper of the
 * set's backingMap field. setParent must run first: it records the JavaObject and rejects objects
 * that are not TreeSet instances. On the first getData call, the initialization helper reads
 * backingMap, gets a map wrapper for it and builds the Data160 view. That view's size and iterator
 * come from the map's size and key iterator. A DTFJException from these lookups is rethrown as an
 * IllegalStateException with the cause attached.
 */
package com.ibm.dtfj.analyzer.j2se.wrappers.jre160;

import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;
import com.ibm.dtfj.analyzer.util.InitializationHelper;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaObject;

import java.util.Iterator;

public class TreeSetWrapper extends
		com.ibm.dtfj.analyzer.j2se.wrappers.TreeSetWrapper {

	private JavaObject theJavaObject;
	private com.ibm.dtfj.analyzer.j2se.wrappers.TreeMapWrapper underlyingMap;

	@Override
	public void setParent(Object parent) {
		// With assertions enabled, a second setParent call on the same wrapper fails here.
		assert theJavaObject==null;
		super.setParent(parent);
		theJavaObject = (JavaObject) parent;
		// Checking here makes a wrong-type object fail when it is attached rather than on first
		// data access.
		if (!isInstanceOf("java/util/TreeSet")) 
			throw new IllegalArgumentException("Attempting to initialize a TreeSetWrapper with an object of the wrong type: "+IdentityStringHelper.buildIdentString(parent));
	}
	
	private InitializationHelper initializationHelper = new InitializationHelper(this) {
		public void initialize() throws DTFJException {
			ObjectWrapper ojo = ObjectWrapper.getInstance(getContext(),theJavaObject);
			
			JavaObject backingMap = ojo.getValueAtPath("backingMap").getJavaObjectValue();
			
			// The wrapper is requested by the base TreeMapWrapper class name, and the result is
			// cast to that base type.
			underlyingMap = (com.ibm.dtfj.analyzer.j2se.wrappers.TreeMapWrapper) TreeSetWrapper.getInstance(getContext(), com.ibm.dtfj.analyzer.j2se.wrappers.TreeMapWrapper.class.getName(), backingMap);
			
			// Data160 is built last, so it exists only after underlyingMap is set.
			data160 = new Data160();
		}
	};

	private Data160 data160;
	
	
	public class Data160 extends com.ibm.dtfj.analyzer.j2se.wrappers.TreeSetWrapper.Data {
		public int size() {
			try {
				return underlyingMap.getData().size();
			} catch (DTFJException e) {
				IllegalStateException ise = new IllegalStateException("Error during TreeSetWrapper initialization");
				ise.initCause(e);
				throw ise;
			}
		}
		public Iterator iterator() {
			try {
				return underlyingMap.getData().keySet().iterator();
			} catch (DTFJException e) {
				IllegalStateException ise = new IllegalStateException("Error during TreeSetWrapper initialization");
				ise.initCause(e);
				throw ise;
			}
		}
	}
	
	public com.ibm.dtfj.analyzer.j2se.wrappers.TreeSetWrapper.Data getData() throws DTFJException {
		// data160 is assigned only inside initialize, so this check must come before the return.
		initializationHelper.checkInitialization();
		return data160;
	}
	
	
	public Iterator iterator() {
		try {
			return getData().iterator();
		} catch (DTFJException e) {
			IllegalStateException ise = new IllegalStateException("Error during TreeSetWrapper initialization");
			ise.initCause(e);
			throw ise;
		}
	}

	public int size() {
		try {
			return getData().size();
		} catch (DTFJException e) {
			IllegalStateException ise = new IllegalStateException("Error during TreeSetWrapper initialization");
			ise.initCause(e);
			throw ise;
		}
	}
	
	
	
}
