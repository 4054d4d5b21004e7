/*
 * Copies a java/util/Hashtable object from a DTFJ image into a LinkedHashMap of ObjectWrapper keys
 * and values. setParent binds and type-checks the image object, and it must run before any data
 * access because the initializer reads theJavaObject. The initializer walks every bucket chain of
 * the table array and checks the entry total against the count field. getData and entrySet reach
 * data only after checkInitialization.
 */
package com.ibm.dtfj.analyzer.j2se.wrappers.jre142;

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

/**
 * WrappedMap implementation for the JRE's most basic HashTable map type.
 * This implementation extracts all data items into a LinkedHashMap, then has all query methods delegate to that LinkedHashMap.
 * 
 */
public class HashtableWrapper extends MapWrapperBase
{	
	public static HashtableWrapper getInstance(IAnalyzerContext context, JavaObject parent) {
		return (HashtableWrapper) getInstance(context, HashtableWrapper.class.getName(), parent);
	}
	
	/* (non Javadoc)
	 * Rejects parents that are not instances of java/util/Hashtable.
	 */
	public void setParent(Object parent)
	{
		assert theJavaObject == null;
		super.setParent(parent);
		theJavaObject = (JavaObject) parent;
		
		if (!this.isInstanceOf("java/util/Hashtable")) {
			throw new IllegalArgumentException(
					"Attempting to initialize a HashtableWrapper with an object of the wrong type: " + IdentityStringHelper.buildIdentString(parent));
		}
	}
	
	private InitializationHelper initializationHelper = new InitializationHelper(this) {
		public void initialize() throws DTFJException
		{
			ObjectWrapper ojo = ObjectWrapper.getInstance(getContext(), theJavaObject);
			// count is the number of mappings the image table claims; it serves as the map's
			// initial capacity and as the final check.
			int size = ojo.getValueAtPath("count").getIntegerValue();
			data = new Data(size);
			
			ObjectWrapper table = ojo.getValueAtPath("table");
			if(table.getJavaObjectValue().isArray()) {
				// The whole table array is scanned, including empty buckets, because entries can
				// sit at any index.
				int arraySize = table.getJavaObjectValue().getArraySize();
				JavaObject[] contents = new JavaObject[arraySize];
				table.getJavaObjectValue().arraycopy(0, contents, 0, arraySize);
	
				for (int i=0; i < arraySize; i++) {
					ObjectWrapper entry = ObjectWrapper.getInstance(getContext(), contents[i]);
					// Each bucket is a chain linked by next fields, and the walk ends when next is
					// null. Entries go in by bucket index and then by chain position, which is the
					// order the LinkedHashMap keeps for keySet and entrySet.
					while (entry != null) {
						ObjectWrapper key = entry.getValueAtPath("key");
						ObjectWrapper value = entry.getValueAtPath("value");
						ObjectWrapper next = entry.getValueAtPath("next");
						
						// Keys that are equal as ObjectWrappers overwrite each other here, which
						// shrinks the map and trips the count check below.
						data.hashMap.put(key, value);
						if (next != null) entry = next;
						else entry = null;
					}					
				}
			} else {
				throw new AnalyzerException("HashtableWrapper.initialize() was expecting an array of entries");				
			}
			// Example: with count 2 and a table of length 11 whose bucket 3 holds a chain of two
			// entries, the map has size 2 and passes; a third entry in another bucket would make
			// it 3 and throw.
			if (data.hashMap.size() != size)
				throw new AnalyzerException("HashtableWrapper.initialize() was expecting {0} entries, found {1}", new Object[]{new Integer(size), new Integer(data.hashMap.size())});
		}	
	};
	
	private JavaObject theJavaObject;
	private Data data;
	
	public class Data
	{
		LinkedHashMap hashMap;
		
		Data(int size)
		{
			hashMap = new LinkedHashMap(size);
		}
		
		public int size() {return hashMap.size(); }
		public ObjectWrapper get(ObjectWrapper key) 		{ return (ObjectWrapper)hashMap.get(key); }
		public Set keySet() 	{ return hashMap.keySet(); }
		public Set entrySet()	{ return hashMap.entrySet(); }
	}
	
	public Data getData() throws DTFJException {
		initializationHelper.checkInitialization();
		return this.data;
	}
	
	/**
	 * Initialization failures surface as an IllegalStateException with the DTFJException as its
	 * cause, because this method declares no checked exception.
	 */
	public Set entrySet()	{ 
		try {
			return getData().entrySet();
		} catch (DTFJException e) {
			IllegalStateException e2 = new IllegalStateException("Error during HashtableWrapper initialization");
			e2.initCause(e);
			throw e2;
		}
	}

}
