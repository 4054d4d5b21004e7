/*
 * Loads a Hashtable found in a dump into an insertion-ordered map of key and value wrappers so it
 * can be read without the live object. setParent binds and type-checks the dump object. getData
 * has the helper check initialization; its initialize() walks the "elementData" bucket array and
 * each bucket's "next" chain to fill Data. Data exposes the size, lookup, key set and entry set of
 * that map, and entrySet() rethrows load failures as IllegalStateException.
 */
package com.ibm.dtfj.analyzer.j2se.wrappers;

import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.helpers.base.MapWrapperBase;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.util.AnalyzerException;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;
import com.ibm.dtfj.analyzer.util.InitializationHelper;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaObject;

import java.util.LinkedHashMap;
import java.util.Set;

public class HashtableWrapper
	extends MapWrapperBase
{

	private JavaObject theJavaObject;
	
	/**
	 * Obtain an instance of the HashtableWrapper class.
	 * 
	 * @return a HashtableWrapper reference.
	 */
	public static HashtableWrapper getInstance(IAnalyzerContext context, JavaObject parent) {
		return (HashtableWrapper)getInstance(context, HashtableWrapper.class.getName(), parent);
	}
	
	public void setParent(Object parent) {
		assert(theJavaObject == null);
		super.setParent(parent);
		theJavaObject = (JavaObject)parent;
		
		if (!this.isInstanceOf("java/util/Hashtable")) {
			throw new IllegalArgumentException("Attempting to initialize a HashtableWrapper with an object of the wrong type: " +
					IdentityStringHelper.buildIdentString(parent));
		}
	}

	private InitializationHelper initializationHelper =
		new InitializationHelper(this) {
			public void initialize() throws DTFJException {
				int i;
				ObjectWrapper ojo = ObjectWrapper.getInstance(getContext(), theJavaObject);
				// elementCount sizes the LinkedHashMap and is the count the loaded map is checked
				// against at the end.
				int size = ojo.getValueAtPath("elementCount").getIntegerValue();
				// Data is a LinkedHashMap.  Specify initialization size to avoid resizes.
				data = new Data(size);
						
				ObjectWrapper table = ojo.getValueAtPath("elementData");
							
				// The underlying Java Hashtable is stored as an array of entry objects.
				// It is represented here as a LinkedHashMap so that the ordering of
				// entries is preserved.
				
				if (!table.getJavaObjectValue().isArray()) {
					throw new AnalyzerException("HashtableWrapper.initialize() was expecting an array of entries");
				}
				// The bucket array is copied out of the dump in one call, then each slot's chain
				// is followed in array order.
				int arraySize = table.getJavaObjectValue().getArraySize();			
				JavaObject [] contents = new JavaObject [arraySize];
				table.getJavaObjectValue().arraycopy(0, contents, 0, arraySize);

				// Order is bucket index first, then chain order: buckets [A->B, empty, C] load as
				// A, B, C, and elementCount must then be 3.
				for (i = 0; i < arraySize; i++) {
					ObjectWrapper entry = ObjectWrapper.getInstance(getContext(), contents[i]);
					while (entry != null) {
						ObjectWrapper key = entry.getValueAtPath("key");
						ObjectWrapper value = entry.getValueAtPath("value");
						ObjectWrapper next = entry.getValueAtPath("next");
					
						// Keys that compare equal overwrite one another, so they count only once
						// in the size check below.
						data.hashMap.put(key, value);

						if (next != null) {
							entry = next;
						} else {
							entry = null;
						}
					}
				}
		
				// Size check - did we find the number of entries we were expecting?
				if (data.hashMap.size() != size) {
					// Signals that the chains held a different number of distinct keys than
					// elementCount recorded.
					throw new AnalyzerException("HashtableWrapper.initialize() was expecting {0} entries, found {1}",
						new Object[]{new Integer(size),
									 new Integer(data.hashMap.size())});
				}

			}	
		};
		
	private Data data;
	
	public class Data {
		
		LinkedHashMap hashMap;
		
		/**
		 * The capacity hint is elementCount; a LinkedHashMap keeps entries in the order they were
		 * put.
		 */
		Data(int size) {
			hashMap = new LinkedHashMap(size);
		}
		
		public int size() { return hashMap.size(); }
		public ObjectWrapper get(ObjectWrapper key) { return (ObjectWrapper) hashMap.get(key); }
		public Set keySet() { return hashMap.keySet(); }
		public Set entrySet() { return hashMap.entrySet(); }
	}
	
	/**
	 * data is assigned only inside initialize(), so readers go through here to have the helper
	 * check initialization first.
	 */
	public Data getData() throws DTFJException {
		initializationHelper.checkInitialization();
		return data;		
	}
	
	public Set entrySet() {
		try {
			return getData().entrySet();
		} catch (DTFJException e) {
			IllegalStateException e2 = new IllegalStateException(
					"Error during HashtableWrapper initialization");
			e2.initCause(e);
			throw e2;
		}
	}
}
