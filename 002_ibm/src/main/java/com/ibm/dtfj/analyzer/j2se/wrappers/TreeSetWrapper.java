/*
 * Wraps a java.util.TreeSet by delegating to a TreeMapWrapper built on its backing "m" field. The
 * set's elements are that map's keys. Lazy initialization creates only the map wrapper and a Data
 * view. The tree walk itself runs later, when Data.size or Data.iterator first calls getData on
 * the map wrapper. Iterator and size, which come from the collection base, turn a DTFJException
 * into an IllegalStateException.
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

public class TreeSetWrapper extends CollectionWrapperBase {
	/**
	 * Obtain an instance of this wrapper class.  
	 * @param context The current context.
	 * @param parent The class instance to wrap.
	 * @return A TreeSetWrapper that is initialized to wrap the given class instance.
	 */
	public static TreeSetWrapper getInstance(IAnalyzerContext context, JavaObject parent) {
		return (TreeSetWrapper)getInstance(context, TreeSetWrapper.class.getName(), parent);
	}

	/**
	 * Constructor.  Do not call directly; getInstance() should be used instead.
	 * @see #getInstance
	 */
	public TreeSetWrapper() {
		super();
	}

	public void setParent(Object parent) {
		assert theJavaObject==null;
		super.setParent(parent);
		theJavaObject = (JavaObject)parent;
		if (!this.isInstanceOf("java/util/TreeSet")) {
			throw new IllegalArgumentException("Attempting to initialize a TreeSetWrapper with an object of the wrong type: "+IdentityStringHelper.buildIdentString(parent));
		}
	}

	/**
	 * Initialization sets underlyingMap before Data is created, so every Data obtained through
	 * getData has a map to read from.
	 */
	private InitializationHelper initializationHelper = new InitializationHelper(this) {
		public void initialize() throws DTFJException {
			
			ObjectWrapper ojo = ObjectWrapper.getInstance(getContext(), theJavaObject);

			//Stash the underlying TreeMap
			JavaObject w = ojo.getValueAtPath("m").getJavaObjectValue();
			
			underlyingMap = TreeMapWrapper.getInstance(getContext(), w);
			
			data = new Data();
			
		}
	};
	
	// This should get set in the initializationHelper
	private TreeMapWrapper underlyingMap;

	/**
	 * Data holds no state of its own; each call reads live through underlyingMap, so a failure in
	 * the map's tree walk shows up here rather than during this wrapper's initialization.
	 */
	public class Data {
		
		public int size() {
			try {
				return underlyingMap.getData().size();
			} catch (DTFJException e) {
				IllegalStateException e2 = new IllegalStateException("Error during TreeSetWrapper initialization");
				e2.initCause(e);
				throw e2;
			}
		}
	
		public Iterator iterator() {
			try {
				// Yields the key wrappers in the same in-order order that TreeMapWrapper stored
				// them in.
				return underlyingMap.getData().keySet().iterator();
			} catch (DTFJException e) {
				IllegalStateException e2 = new IllegalStateException("Error during TreeSetWrapper initialization");
				e2.initCause(e);
				throw e2;
			}
		}
	}
	
	private Data data;

	public Data getData() throws DTFJException {
		initializationHelper.checkInitialization();
		return data;
	}
	

	/**
	 * First triggers this wrapper's initialization, and then, through Data, the TreeMap walk.
	 */
	public Iterator iterator() {
		try {
			return getData().iterator();
		} catch (DTFJException e) {
			IllegalStateException e2 = new IllegalStateException("Error during TreeSetWrapper initialization");
			e2.initCause(e);
			throw e2;
		}
	}

	public int size() {
		try {
			return getData().size();
		} catch (DTFJException e) {
			IllegalStateException e2 = new IllegalStateException("Error during TreeSetWrapper initialization");
			e2.initCause(e);
			throw e2;
		}
	}

	private JavaObject theJavaObject;

}
