/*
 * Copies a java/util/Vector object from a DTFJ image into an in-memory Vector of ObjectWrapper
 * elements, keeping the image vector's order. setParent binds and type-checks the image object,
 * and it must run before any data access because the initializer reads theJavaObject. The
 * initializer builds the Data holder from the elementCount and elementData fields. getData,
 * iterator and size read data only after checkInitialization, and data is assigned only inside
 * initialize.
 */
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
import java.util.Vector;

/**
 * WrappedCollection implementation for the JRE's vector.
 * This implementation extracts all data items into a vector, in the original collection's order.
 * 
 */
public class VectorWrapper extends CollectionWrapperBase
{	
	/**
	 * Looks up a wrapper through the base class factory, keyed by this class's name, and casts the
	 * result to VectorWrapper.
	 */
	public static VectorWrapper getInstance(IAnalyzerContext context, JavaObject parent) {
		return (VectorWrapper) getInstance(context, VectorWrapper.class.getName(), parent);
	}
	
	/* (non Javadoc)
	 * Rejects parents that are not instances of java/util/Vector.
	 */
	public void setParent(Object parent)
	{
		// When assertions are enabled, a second call fails, so each wrapper stays bound to one
		// image object.
		assert theJavaObject == null;
		super.setParent(parent);
		theJavaObject = (JavaObject) parent;
		
		if (!this.isInstanceOf("java/util/Vector")) {
			throw new IllegalArgumentException(
					"Attempting to initialize a VectorWrapper with an object of the wrong type: " + IdentityStringHelper.buildIdentString(parent));
		}
	}
	
	private InitializationHelper initializationHelper = new InitializationHelper(this) {
		public void initialize() throws DTFJException
		{
			ObjectWrapper ojo = ObjectWrapper.getInstance(getContext(), theJavaObject);
			// elementCount, not the array length, is the number of live elements, since the
			// backing array can be longer.
			int size = ojo.getValueAtPath("elementCount").getIntegerValue();
			data = new Data(size);
			
			ObjectWrapper elementData = ojo.getValueAtPath("elementData");
			if(null != elementData)
			{
				if(!elementData.getJavaObjectValue().isArray()) {
					throw new AnalyzerException("VectorWrapper.initialize() was expecting an array of entries");
				}
				// Only the first size slots are copied, so spare capacity is skipped: with
				// elementCount 3 and an elementData of length 10, three slots are copied and three
				// wrappers are added.
				JavaObject[] contents = new JavaObject[size];
				elementData.getJavaObjectValue().arraycopy(0, contents, 0, size);					
			
				for (int i=0; i < size; i++) {
					ObjectWrapper entry = ObjectWrapper.getInstance(getContext(), contents[i]);
					data.vector.add(entry);			
				}
			}
			// If elementData was null, nothing was added, so this check fails unless elementCount
			// is 0.
			if (data.vector.size() != size)
				throw new AnalyzerException("VectorWrapper.initialize() was expecting {0} entries, found {1}", new Object[]{new Integer(size), new Integer(data.vector.size())});
		}	
	};
	
	private JavaObject theJavaObject;
	private Data data;
	
	public class Data
	{
		Vector vector;				
		Data(int size)
		{
			vector = new Vector(size);
		}
		
		public int size() {return vector.size(); }
		public ObjectWrapper elementAt(int index) { return (ObjectWrapper)vector.get(index); }
		public Iterator iterator() { return vector.iterator(); }
	}
	
	public Data getData() throws DTFJException {
		initializationHelper.checkInitialization();
		return data;
	}
	
	public Iterator iterator()
	{
		// Image read errors surface as an IllegalStateException that carries the DTFJException as
		// its cause, because this method declares no checked exception.
		try {
			return getData().iterator();
		} catch (DTFJException e) {
			IllegalStateException e2 = new IllegalStateException("Error during VectorWrapper initialization");
			e2.initCause(e);
			throw e2;
		}
	}

	public int size() {
		// Uses the same conversion as iterator; the check in initialize forces the returned count
		// to equal elementCount.
		try {
			return getData().size();
		} catch (DTFJException e) {
			IllegalStateException e2 = new IllegalStateException("Error during VectorWrapper initialization");
			e2.initCause(e);
			throw e2;
		}
	}
}
