/*
 * Presents a java/util/ArrayList found in a heap as a list of ObjectWrapper elements. setParent
 * binds the wrapper to one JavaObject and rejects any other type. The list is built lazily by the
 * initialize callback, which reads the object's size and elementData fields. getData, iterator and
 * size all go through checkInitialization before touching data, and iterator and size turn DTFJ
 * failures into unchecked exceptions.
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

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A wrapper for java.util.ArrayList(s)
 */
public class ArrayListWrapper extends CollectionWrapperBase {
	
	private JavaObject theJavaObject;

	public static ArrayListWrapper getInstance(IAnalyzerContext context, JavaObject parent) {
		return((ArrayListWrapper)CollectionWrapperBase.getInstance(context, ArrayListWrapper.class.getName(), parent));
	}

	public void setParent(Object parent) {
		// A wrapper is bound to one object, so a second setParent call trips this assertion when
		// assertions are enabled.
		assert(theJavaObject==null);
		super.setParent(parent);
		theJavaObject = (JavaObject)parent;
		
		if (!isInstanceOf("java/util/ArrayList")) {
			throw(new IllegalArgumentException("Attempting to initialize a ArrayListWrapper"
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
			ObjectWrapper ojo = ObjectWrapper.getInstance(getContext(), theJavaObject);
			int size = ojo.getValueAtPath("size").getIntegerValue();
			data = new Data(size);
			ObjectWrapper elementData = ojo.getValueAtPath("elementData");
			if (elementData!=null) {
				if (!elementData.getJavaObjectValue().isArray()) {
					throw(new AnalyzerException("ArrayListWrapper.initialize() was expecting an array of entries"));
				}
				// The backing array's length is the list's capacity, which can exceed size, so
				// only the first size slots are copied; e.g. size 3 with an array of length 10
				// copies indices 0 to 2.
				JavaObject[] contents = new JavaObject[size];
				elementData.getJavaObjectValue().arraycopy(0, contents, 0, size);
				for (int i=0; i<size; i++) {
					ObjectWrapper entry = ObjectWrapper.getInstance(getContext(), contents[i]);
					data.arrayList.add(entry);
				}
			}
			// The loop above adds exactly size entries, so this fails only when elementData is
			// null while size is nonzero; e.g. size 3 with no array reports 3 expected and 0
			// found.
			if (data.arrayList.size()!=size) {
				throw(new AnalyzerException("ArrayListWrapper.initialize() was expecting {0} entries, found {1}", 
						new Object[] { new Integer(size), new Integer(data.arrayList.size()) }));
			}
		}
	};

	///////////////////////////////////////////////////////////////////////////////////////////
	//
	// Retrievers
	//
	///////////////////////////////////////////////////////////////////////////////////////////

	public class Data {
		ArrayList arrayList;
		
		Data(int size) {
			arrayList = new ArrayList(size);
		}

		protected Data() {
			arrayList = null;
		}

		public int size() {
			return(arrayList.size());
		}

		public ObjectWrapper get(int index) {
			return((ObjectWrapper)arrayList.get(index));
		}

		public Iterator iterator() {
			return(arrayList.iterator());
		}
	}
	
	/**
	 * Stays null until initialize runs, so callers reach it through getData.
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
			// iterator declares no checked exceptions, so the DTFJ failure is carried as the cause
			// of an unchecked exception.
			IllegalStateException e2 = new IllegalStateException("Error during ArrayListWrapper initialization");
			e2.initCause(e);
			throw(e2);
		}
	}
	
	public int size() {
		try {
			return(getData().size());
		} catch (DTFJException e) {
			IllegalStateException e2 = new IllegalStateException("Error during ArrayListWrapper initialization");
			e2.initCause(e);
			throw(e2);
		}
	}

}
