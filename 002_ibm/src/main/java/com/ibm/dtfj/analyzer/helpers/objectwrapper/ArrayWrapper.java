/*
 * Wraps a Java array object from the image as a collection of ObjectWrapper elements. setParent
 * binds the wrapper to one array object and rejects anything else. getData calls
 * checkInitialization on the helper before returning data, and the helper's initialize is what
 * fills data. iterator and size both go through getData and turn a DTFJException into an
 * IllegalStateException.
 */
package com.ibm.dtfj.analyzer.helpers.objectwrapper;

import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.helpers.OneJavaClass;
import com.ibm.dtfj.analyzer.helpers.base.CollectionWrapperBase;
import com.ibm.dtfj.analyzer.util.InitializationHelper;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaObject;

import java.util.Arrays;
import java.util.Iterator;

public class ArrayWrapper extends CollectionWrapperBase {

	/**
	 * Delegates to the inherited factory, keyed by this class name, and casts the result.
	 */
	public static ArrayWrapper getInstance(IAnalyzerContext context, JavaObject parent) {
		return (ArrayWrapper) getInstance(context, ArrayWrapper.class.getName(), parent);
	}

	private JavaObject theJavaObject;

	public void setParent(Object parent)
	{
		// Each wrapper is bound to a single parent, so a second setParent trips this assertion
		// when assertions are enabled.
		assert theJavaObject == null;
		super.setParent(parent);
		theJavaObject = (JavaObject) parent;
		// Make sure parent is proper type
		try {
			// The IllegalArgumentException for a non-array is not a DTFJException, so it passes
			// through the catch below. Only DTFJ failures are wrapped, with the cause kept.
			if (!theJavaObject.isArray()) {
				String sig = theJavaObject.getJavaClass().getName();
				throw new IllegalArgumentException("Attempting to initialize a ArrayWrapper with an object of type " + sig);
			}
		} catch (DTFJException e) {
			IllegalArgumentException e2 = new IllegalArgumentException("Error initializing ArrayWrapper");
			e2.initCause(e);
			throw e2;
		}
	}
	
	private InitializationHelper initializationHelper =
		new InitializationHelper(this) {
			public void initialize() throws DTFJException {
				// data takes the array's length. For an empty array neither copy loop runs, which
				// leaves a zero-length data array.
				int size = theJavaObject.getArraySize();
				data = new ObjectWrapper[size];
				JavaClass elemcls = theJavaObject.getJavaClass().getComponentType();
				
				// Elements can either be references or primitive (like int)
				if (!OneJavaClass.isPrimitive(elemcls)) {
					// Elements are references to Java objects, so simply copy into a JavaObject array
					JavaObject[] elements = new JavaObject[size];
					// Null references in the array stay null in elements and are passed to
					// ObjectWrapper.getInstance as they are.
					theJavaObject.arraycopy(0, elements, 0, size);
					for (int i=0; i<size; i++) {
						data[i] = ObjectWrapper.getInstance(getContext(), elements[i]);
					}
				} else {
					// Elements are primitive, so copy into an array of the right type and box each element
					String elemType = OneJavaClass.getTypeSignature(elemcls);
					// The branch is chosen by the component type's signature. For example, an
					// int[] of length 3 takes the "int" branch, copies 3 ints and boxes each one
					// as an Integer. A signature matching none of the eight names runs no branch,
					// so data keeps null slots.
					if (elemType.equals("boolean")) {
						boolean[] elements = new boolean[size];
						theJavaObject.arraycopy(0, elements, 0, size);
						for (int i=0; i<size; i++) {
							data[i] = ObjectWrapper.getInstance(getContext(), new Boolean(elements[i]));
						}
					} else if (elemType.equals("byte")) {
						byte[] elements = new byte[size];
						theJavaObject.arraycopy(0, elements, 0, size);
						for (int i=0; i<size; i++) {
							data[i] = ObjectWrapper.getInstance(getContext(), new Byte(elements[i]));
						}
					} else if (elemType.equals("char")) {
						char[] elements = new char[size];
						theJavaObject.arraycopy(0, elements, 0, size);						
						for (int i=0; i<size; i++) {
							data[i] = ObjectWrapper.getInstance(getContext(), new Character(elements[i]));
						}
					} else if (elemType.equals("short")) {
						short[] elements = new short[size];
						theJavaObject.arraycopy(0, elements, 0, size);						
						for (int i=0; i<size; i++) {
							data[i] = ObjectWrapper.getInstance(getContext(), new Short(elements[i]));
						}
					} else if (elemType.equals("int")) {
						int[] elements = new int[size];
						theJavaObject.arraycopy(0, elements, 0, size);						
						for (int i=0; i<size; i++) {
							data[i] = ObjectWrapper.getInstance(getContext(), new Integer(elements[i]));
						}
					} else if (elemType.equals("long")) {
						long[] elements = new long[size];
						theJavaObject.arraycopy(0, elements, 0, size);						
						for (int i=0; i<size; i++) {
							data[i] = ObjectWrapper.getInstance(getContext(), new Long(elements[i]));
						}
					} else if (elemType.equals("float")) {
						float[] elements = new float[size];
						theJavaObject.arraycopy(0, elements, 0, size);						
						for (int i=0; i<size; i++) {
							data[i] = ObjectWrapper.getInstance(getContext(), new Float(elements[i]));
						}
					} else if (elemType.equals("double")) {
						double[] elements = new double[size];
						theJavaObject.arraycopy(0, elements, 0, size);						
						for (int i=0; i<size; i++) {
							data[i] = ObjectWrapper.getInstance(getContext(), new Double(elements[i]));
						}
					}
				}		
			}
	};
		
	private ObjectWrapper[] data;
	
	/**
	 * The internal array itself is returned, so callers and the iterator share it.
	 */
	public ObjectWrapper[] getData() throws DTFJException {
		initializationHelper.checkInitialization();
		return data;
	}

	public Iterator iterator() {
		try {
			// iterator() cannot declare the checked DTFJException, so an initialization failure is
			// rethrown unchecked.
			return Arrays.asList(getData()).iterator();
		} catch (DTFJException e) {
			throw new IllegalStateException("Error during ArrayWrapper initialization");
		}
	}

	public int size() {
		try {
			// Reading the length forces the elements to be extracted first.
			return getData().length;
		} catch (DTFJException e) {
			throw new IllegalStateException("Error during ArrayWrapper initialization");
		}
	}

}
