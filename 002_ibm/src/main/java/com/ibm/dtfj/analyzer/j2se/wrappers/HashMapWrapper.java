package com.ibm.dtfj.analyzer.j2se.wrappers;

import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.helpers.base.MapWrapperBase;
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
 * Wraps a java/util/HashMap object and copies its entries into a LinkedHashMap. The copy is made
 * on the first call to getData, not when the wrapper is created.
 */
public class HashMapWrapper
	extends MapWrapperBase
{

	private JavaObject theJavaObject;
	
	/**
	 * Obtain an instance of the HashMapWrapper class.
	 * 
	 * @return a HashMapWrapper reference.
	 */
	public static HashMapWrapper getInstance(IAnalyzerContext context, JavaObject parent) {
		return (HashMapWrapper)getInstance(context, HashMapWrapper.class.getName(), parent);
	}
	
	public void setParent(Object parent) {
		// A wrapper takes one parent only. The assert rejects a second call that would rebind it.
		assert(theJavaObject == null);
		super.setParent(parent);
		theJavaObject = (JavaObject)parent;
		
		// isInstanceOf tests the parent stored by super.setParent, so this check must come after
		// that call.
		if (!this.isInstanceOf("java/util/HashMap")) {
			throw new IllegalArgumentException("Attempting to initialize a HashMapWrapper with an object of the wrong type: " +
					IdentityStringHelper.buildIdentString(parent));
		}
	}

	private InitializationHelper initializationHelper =
		new InitializationHelper(this) {
			public void initialize() throws DTFJException {
				int i;
				ObjectWrapper ojo = ObjectWrapper.getInstance(getContext(), theJavaObject);
				// The map's own "size" field gives the expected entry count, which is checked once
				// every chain has been walked.
				int size = ojo.getValueAtPath("size").getIntegerValue();
				// Data is a LinkedHashMap.  Specify initialization size to avoid resizes.
				data = new Data(size);
						
				ObjectWrapper table = ojo.getValueAtPath("table");
							
				// The underlying Java HashMap is stored as an array of HashMap.Entry objects.
				// It is represented here as a LinkedHashMap so that the ordering of
				// entries is preserved.
				
				if (!table.getJavaObjectValue().isArray()) {
					throw new AnalyzerException("HashMapWrapper.initialize() was expecting an array of entries");
				}
				int arraySize = table.getJavaObjectValue().getArraySize();			
				JavaObject [] contents = new JavaObject [arraySize];
				table.getJavaObjectValue().arraycopy(0, contents, 0, arraySize);

				int entryCount = 0;
				// Each table slot heads a chain of entries linked through "next". The inner loop
				// follows the chain until "next" is null.
				for (i = 0; i < arraySize; i++) {
					ObjectWrapper entry = ObjectWrapper.getInstance(getContext(), contents[i]);
					while (entry != null) {
						ObjectWrapper key = entry.getValueAtPath("key");
						ObjectWrapper value = entry.getValueAtPath("value");
						ObjectWrapper next = entry.getValueAtPath("next");
					
						data.hashMap.put(key, value);
						// This counts every node visited, not the map's size. If two key wrappers
						// compare equal, put replaces the earlier one and hashMap ends up smaller
						// than entryCount.
						entryCount++;	

						if (next != null) {
							entry = next;
						} else {
							entry = null;
						}
					}
				}
		
				// Sanity check - did we find the number of entries we were expecting?
				if (entryCount != size) {
					// A mismatch fails the whole initialization, and no partial data is served.
					throw new AnalyzerException("HashMapWrapper.initialize() was expecting {0} entries, found {1}",
						new Object[]{new Integer(size),
									 new Integer(entryCount)});
				}

			}	
		};
		
	private Data data;
	
	/**
	 * Holds the loaded entries in table slot order, then chain order within each slot.
	 */
	public class Data {
		
		HashMap hashMap;
		
		Data(int size) {
			// There's an argument for subclassing LinkedHashMap; one benefit is so that we
			// can override the operations that aren't allowed by the unmodifiable nature 
			// of this ObjectWrapper, another would be to allow us to lazily load elements
			// of the Map.
			
			// For the time being keep things simple; just load everything up front.
			hashMap = new LinkedHashMap(size);
		}
		/**
		 * This constructor leaves hashMap null, so the accessors below throw NullPointerException
		 * unless hashMap is assigned.
		 */
		protected Data() {
			hashMap = null;
		}	
		
		public int size() { return hashMap.size(); }
		public ObjectWrapper get(ObjectWrapper key) { return (ObjectWrapper) hashMap.get(key); }
		public Set keySet() { return hashMap.keySet(); }
		public Set entrySet() { return hashMap.entrySet(); }
	}
	
	public Data getData() throws DTFJException {
		// data is assigned only inside initialize, which must run before data is returned.
		initializationHelper.checkInitialization();
		return data;		
	}
	
	/**
	 * The Map signature cannot declare DTFJException, so a load failure is rethrown as
	 * IllegalStateException with the cause kept.
	 */
	public Set entrySet() {
		try {
			return getData().entrySet();
		} catch (DTFJException e) {
			IllegalStateException e2 = new IllegalStateException(
					"Error during HashMapWrapper initialization");
			e2.initCause(e);
			throw e2;
		}
	}
}
