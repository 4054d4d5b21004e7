/*
 * Rebuilds the contents of a segmented java/util/concurrent/ConcurrentHashMap from a heap as an
 * ordered map of ObjectWrapper keys to values. setParent rejects objects of any other type. The
 * initialize callback runs through checkInitialization when getData is first used. It walks the
 * segments, then each segment's table, then each bucket's chain of entries. entrySet exposes the
 * result and converts DTFJ failures into unchecked exceptions.
 */
package com.ibm.dtfj.analyzer.j2se.wrappers;

import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.helpers.base.MapWrapperBase;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ArrayWrapper;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.util.AnalyzerException;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;
import com.ibm.dtfj.analyzer.util.InitializationHelper;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A wrapper for java.util.concurrent.ConcurrentHashMap
 */
public class ConcurrentHashMapWrapper extends MapWrapperBase {
	
	public static ConcurrentHashMapWrapper getInstance(IAnalyzerContext context, JavaObject parent) {
		return((ConcurrentHashMapWrapper)MapWrapperBase.getInstance(context, ConcurrentHashMapWrapper.class.getName(), parent));
	}

	public void setParent(Object parent) {
		super.setParent(parent);
		
		if (!isInstanceOf("java/util/concurrent/ConcurrentHashMap")) {
			throw(new IllegalArgumentException("Attempting to initialize a ConcurrentHashMapWrapper"
					+" with an object of the wrong type: "+IdentityStringHelper.buildIdentString(parent)));
		}
	}

	
	///////////////////////////////////////////////////////////////////////////////////////////
	//
	// Initialization
	//
	///////////////////////////////////////////////////////////////////////////////////////////

	private InitializationHelper initializationHelper = new InitializationHelper(this) {
		public void initialize() throws DTFJException {
			data = new Data(10); // initial capacity only; the map grows as entries are added
			ArrayWrapper segments = (ArrayWrapper)getValueAtPath("segments", ArrayWrapper.class.getName());
			// data is already set at this point, so a map with no segments array reads as empty
			// rather than leaving data null.
			if (segments==null) return;
			for (int i=0; i<segments.size(); i++) {
				ObjectWrapper segment = segments.getData()[i];
				if (segment!=null) {
					ArrayWrapper table = (ArrayWrapper)segment.getValueAtPath("table", ArrayWrapper.class.getName());
					if (table!=null) {
						for (int j = 0; j<table.size(); j++) {
							// Each bucket holds a singly linked chain. Entries are collected in
							// segment order, then by bucket index, then in chain order, and the
							// LinkedHashMap keeps that order for entrySet.
							ObjectWrapper entry = table.getData()[j];
							while (entry!=null) {
								ObjectWrapper key = entry.getValueAtPath("key");
								ObjectWrapper value = entry.getValueAtPath("value");
								// Entries with a null key are skipped without error.
								if (key!=null) {
									ObjectWrapper oldVal = data.get(key);
									// A key met twice anywhere in the walk is treated as a corrupt
									// image and aborts the whole build, rather than letting the
									// later value replace the earlier one.
									if (oldVal!=null) {
										throw(new AnalyzerException("ConcurrentHashMapWrapper.initialize()_found_duplicate_entry_for_key_{0}_(values:_{1}__{2})",
																	new Object[]{ key.getIdentityString(), oldVal.getIdentityString(), value.getIdentityString() }));
									}
									data.hashMap.put(key,value);
								}
								entry = entry.getValueAtPath("next");
							}
						}
					}
				}
			}
		}
	};

	///////////////////////////////////////////////////////////////////////////////////////////
	//
	// Retrievers
	//
	///////////////////////////////////////////////////////////////////////////////////////////

	public class Data {
		/**
		 * Declared as HashMap but built as a LinkedHashMap by Data(int), so iteration follows
		 * insertion order.
		 */
		HashMap hashMap;

		Data(int size) {
			hashMap = new LinkedHashMap(size);
		}
		
		protected Data() {
			hashMap = null;
		}

		public int size() {
			return(hashMap.size());
		}
		
		public ObjectWrapper get(ObjectWrapper key) {
			return((ObjectWrapper)hashMap.get(key));
		}
		
		public Set keySet() {
			return(hashMap.keySet());
		}
		
		/**
		 * Returns the map's own entry view, so it reflects the map rather than a copy.
		 */
		public Set entrySet() {
			return(hashMap.entrySet());
		}
	}
		
	private Data data;
	
	public Data getData() throws DTFJException {
		initializationHelper.checkInitialization();
		return(data);
	}
	
	//////////////////////////////////////////////////////////////////////////////////
	//
	// MapWrapperBase methods
	//
	//////////////////////////////////////////////////////////////////////////////////
	
	public Set entrySet() {
		try {
			return(getData().entrySet());
		} catch (DTFJException e) {
			IllegalStateException e2 = new IllegalStateException("Error during ConcurrentHashMapWrapper initialization");
			e2.initCause(e);
			throw(e2);
		}
	}

}
