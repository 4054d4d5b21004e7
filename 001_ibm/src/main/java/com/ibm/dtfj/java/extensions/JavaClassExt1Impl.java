/*
 * Wraps a JavaClass to add name lookups over its superclass chain and fields, and to decode static
 * field values. The plain JavaClass methods simply delegate to the wrapped class. The added
 * methods do not throw CorruptDataException to the caller; they record failures in the inherited
 * exceptions or corruptData collections and call notifyCorruptDataListeners before returning.
 * Not-found, and some failures, come back as null or false.
 */
package com.ibm.dtfj.java.extensions;

import com.ibm.dtfj.image.CorruptData;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.java.ErrorListenerExt1;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaClassExt1;
import com.ibm.dtfj.java.JavaClassLoader;
import com.ibm.dtfj.java.JavaField;
import com.ibm.dtfj.java.JavaFieldExt1;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaObjectExt1;

import java.util.Iterator;

/**
 * This class augments the JavaClass, adding some useful methods for interrogating a JavaClass.
 */

public class JavaClassExt1Impl extends AbstractExt1Impl implements
		JavaClassExt1, Comparable<Object> {

	/**
	 * Always the underlying class, never another JavaClassExt1, because the constructor unwraps
	 * one level.
	 */
	private JavaClass javaClass;

	/**
	 * Unwrapping an existing JavaClassExt1 keeps wrappers from nesting, so getJavaClass and every
	 * delegating method reach the real class directly.
	 */
	public JavaClassExt1Impl(JavaClass javaClass) {
		// check for javaClass being instance of JavaClassExt1. If so, get the JavaClass from it
		if (javaClass instanceof JavaClassExt1)
			this.javaClass = ((JavaClassExt1) javaClass).getJavaClass();
		else
			this.javaClass = javaClass;
		setupErrorListenerCollections();
	}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.java.JavaClassExt1#checkSuperclassFor(java.lang.String)
	 */
	public boolean checkSuperclassFor(String classname) {
		boolean result = false;
		try {
			// A corrupt superclass link ends the search with false, and the exception is recorded
			// instead of thrown.
			result = checkSuperclassFor(javaClass, classname);
		} catch (CorruptDataException e) {
			exceptions.add(e);
		}
		notifyCorruptDataListeners();
		return result;
	}

	/**
	 * A recursive method to step back through the superclasses from parameter 
	 * javaClass, checking for the specified name.
	 * 
	 * @param javaClass
	 * @param classname
	 * @return
	 * @throws CorruptDataException
	 */
	protected static boolean checkSuperclassFor(JavaClass javaClass, String classname) throws CorruptDataException {
		// Only superclasses are tested, never the starting class: for C extends B, checking C for
		// "B" gives true, but checking C for "C" gives false. The recursion stops at a null
		// superclass.
		JavaClass superClass = javaClass.getSuperclass();
		if (superClass == null)
			return false;

		if (classname.equals(superClass.getName()))
			return true;

		return checkSuperclassFor(superClass, classname);
	}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.java.JavaClassExt1#getStaticFieldValue(java.lang.String)
	 */
	public <T> T getStaticFieldValue (String name) {
		// Only this class's own declared fields are searched, not superclasses (unlike findField).
		// The first field with a matching name is decoded and returned, and null means no match.
		Iterator<?> fields = javaClass.getDeclaredFields();
		while (fields.hasNext()) {
			Object oField = fields.next();
			if (oField instanceof JavaField) {
				JavaField javaField = (JavaField)oField;
				try {
					if (name.equals(javaField.getName())) {
						T result = decodeStaticField(javaField);
						notifyCorruptDataListeners();
						return result;
					}
				} catch (CorruptDataException e) {
					exceptions.add(e);
				}
			} else {
				// Entries that are not JavaField are treated as CorruptData, recorded, and skipped
				// so the scan can go on.
				corruptData.add(new CorruptDataExt1Impl((CorruptData)oField, "Bad Object. CorruptData: " + oField.toString())); //$NON-NLS-1$
			}
		}
		notifyCorruptDataListeners();
		return null;
	}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.java.JavaClassExt1#findField(java.lang.String)
	 */
	public JavaFieldExt1 findField (String name) {
		// Walks this class and then each superclass in turn, returning the first field named name.
		// A field in a subclass therefore hides one of the same name higher up the chain.
		JavaClass clazz = javaClass;

		// search for a field named 'name', searching all superclasses along the way...
		while (clazz != null) {
			Iterator<?> fields = clazz.getDeclaredFields();
			while (fields.hasNext()) {
				Object oField = fields.next();
				if (oField instanceof JavaField) {
					JavaField javaField = (JavaField)oField;
					try {
						if (javaField.getName().equals(name)) {
							notifyCorruptDataListeners();
							return DTFJExt1Adapter.adapt(javaField, JavaFieldExt1.class);
						}
					} catch (CorruptDataException e) {
						// A field whose name cannot be read is recorded and skipped; the rest of
						// the fields are still checked.
						corruptData.add(new CorruptDataExt1Impl(e.getCorruptData(), "Bad field name. CorruptData: " + oField.toString())); //$NON-NLS-1$
					}
				}
			}
			try {
				clazz = clazz.getSuperclass();
			} catch (CorruptDataException e) {
				corruptData.add(new CorruptDataExt1Impl(e.getCorruptData(), "Bad Superclass. CorruptData: " + clazz.toString())); //$NON-NLS-1$
				// A corrupt superclass link ends the whole walk, so deeper ancestors are not
				// searched and the method returns null.
				clazz = null;
			}
		}
		notifyCorruptDataListeners();
		return null;
	}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.java.JavaClassExt1#decodeStaticField(com.ibm.dtfj.java.JavaField)
	 */
	public <T> T decodeStaticField (JavaField javaField) {
		// The helper object is built with null and given this wrapper's error listeners, so errors
		// raised by decodeField reach the same listeners. This method does not notify listeners
		// itself; getStaticFieldValue does that after calling it.
		JavaObjectExt1 javaObjectExt1 = new JavaObjectExt1Impl(null);
		Iterator<ErrorListenerExt1> iterator = errorListeners.iterator();
		while (iterator.hasNext()) {
			ErrorListenerExt1 l = iterator.next();
			javaObjectExt1.addErrorListener(l);
		}
		T result = javaObjectExt1.decodeField(javaField);
		return result;
	}

	/* (non-Javadoc) compare on name
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Object arg0) {
		// arg0 must be a JavaClassExt1, or the cast throws ClassCastException. Ordering is by
		// class name, and if either name is corrupt the result stays 0, so the two compare as
		// equal.
		JavaClassExt1 arg = (JavaClassExt1)arg0;
		int result = 0;
		try {
			result = getName().compareTo(arg.getName());
		} catch (CorruptDataException e) {
			// do nothing
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.java.JavaClassExt1#getJavaClass()
	 */
	public JavaClass getJavaClass() {
		return javaClass;
	}

	/**
	 * equals and hashCode both delegate to the wrapped class, which keeps them consistent with
	 * each other.
	 */
	@Override
	public boolean equals(Object arg0) {
		return javaClass.equals(arg0);
	}

	public JavaClassLoader getClassLoader() throws CorruptDataException {
		return javaClass.getClassLoader();
	}

	public JavaClass getComponentType() throws CorruptDataException {
		return javaClass.getComponentType();
	}

	public Iterator getConstantPoolReferences() {
		return javaClass.getConstantPoolReferences();
	}

	public Iterator getDeclaredFields() {
		return javaClass.getDeclaredFields();
	}

	public Iterator getDeclaredMethods() {
		return javaClass.getDeclaredMethods();
	}

	public ImagePointer getID() {
		return javaClass.getID();
	}

	public long getInstanceSize() throws DataUnavailable, CorruptDataException {
		return javaClass.getInstanceSize();
	}

	public Iterator getInterfaces() {
		return javaClass.getInterfaces();
	}

	public int getModifiers() throws CorruptDataException {
		return javaClass.getModifiers();
	}

	public String getName() throws CorruptDataException {
		return javaClass.getName();
	}

	public JavaObject getObject() throws CorruptDataException {
		return javaClass.getObject();
	}

	public JavaObject getProtectionDomain() throws DataUnavailable,
			CorruptDataException {
		return javaClass.getProtectionDomain();
	}

	public Iterator getReferences() {
		return javaClass.getReferences();
	}

	public JavaClass getSuperclass() throws CorruptDataException {
		return javaClass.getSuperclass();
	}

	@Override
	public int hashCode() {
		return javaClass.hashCode();
	}

	public boolean isArray() throws CorruptDataException {
		return javaClass.isArray();
	}

}
