/*
 * Wraps a core JavaClass, forwards most calls to it, and adds lookups that do not throw on corrupt
 * data: a search for a superclass by name, a field search up the hierarchy, a static field value
 * by name, and ordering by name. Failures are recorded in the inherited lists and sent to error
 * listeners through notifyCorruptDataListeners before each of these returns, so callers get null,
 * false or 0 instead of an exception. Static values are decoded by a fresh JavaObjectExt1Impl that
 * receives this object's listeners.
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
 * Implementation of the JavaClassExt1 interface.
 * 
 * 
 */
public class JavaClassExt1Impl extends AbstractExt1Impl implements
		JavaClassExt1, Comparable<Object> {
	/**
	 * The constructor unwraps an extension argument once, so this normally holds the core class
	 * rather than another wrapper.
	 */
	private JavaClass javaClass;

	public JavaClassExt1Impl(JavaClass javaClass) {
		if (javaClass instanceof JavaClassExt1) {
			this.javaClass = ((JavaClassExt1)javaClass).getJavaClass();
		} else {
			this.javaClass = javaClass;			
		}
		// The lists must exist before any method below adds to them.
		setupErrorListenerCollections();
	}

	@Override
	public boolean checkSuperclassFor(String classname) {
		boolean result = false;
		try {
			// A CorruptDataException anywhere in the superclass chain ends the search with false,
			// after the exception is reported.
			result = checkSuperclassFor(this.javaClass, classname);
		} catch (CorruptDataException e) {
			exceptions.add(e);
		}
		notifyCorruptDataListeners();
		return result;
	}

	/**
	 * Compares names only along the superclass chain, never the class itself. For A extends B
	 * extends C, asking A for C's name checks B, then C, and returns true. Reaching a null
	 * superclass returns false.
	 */
	protected static boolean checkSuperclassFor(JavaClass javaClass, String classname) throws CorruptDataException {
		JavaClass superClass = javaClass.getSuperclass();
		if (superClass == null) {
			return false;
		}
		if (classname.equals(superClass.getName())) {
			return true;
		}
		return checkSuperclassFor(superClass, classname);
	}
	
	@SuppressWarnings("unchecked")
	public <T> T getStaticFieldValue(String name) {
		T result = null;
		
		// Searches only fields declared by this class, not inherited ones; findField is the method
		// that climbs the hierarchy.
		for (Iterator iter = javaClass.getDeclaredFields(); iter.hasNext();) {
			Object oField = iter.next();
			if (oField instanceof JavaField) {			
				JavaField javaField = (JavaField)oField;
				try {
					if (name.equals(javaField.getName())) {
						// Errors from decoding are reported by the separate decoding object, so
						// this notify flushes only this object's own lists.
						result = (T)decodeStaticField(javaField);
						notifyCorruptDataListeners();
						return result;
					}
				} catch (CorruptDataException e) {
					exceptions.add(e);
					// A field whose name cannot be read is skipped and the search goes on with the
					// next field.
					continue;
				}
			} else {
				// Iterator entries that are not fields are cast to CorruptData and recorded, and
				// the loop continues.
				corruptData.add(new CorruptDataExt1Impl((CorruptData)oField, "Bad Object. CorruptData: " + oField.toString()));
			}
		}
		notifyCorruptDataListeners();
		return result;
	}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.java.JavaClassExt1#findField(java.lang.String)
	 */
	public JavaFieldExt1 findField(String name) {
		JavaClass clazz = javaClass;
		// Checks this class's declared fields first, then each superclass in turn, so a subclass
		// field hides an inherited field of the same name and the first match wins.
		while (clazz != null) {
			for (Iterator iterFields = clazz.getDeclaredFields(); iterFields.hasNext();) {
				Object oField = iterFields.next();
				if (oField instanceof JavaField) {			
					JavaField javaField = (JavaField)oField;
					try {
						if (javaField.getName().equals(name)) {
							notifyCorruptDataListeners();
							return DTFJExt1Adapter.adapt(javaField, JavaFieldExt1.class);
						}
					} catch (CorruptDataException e) {
						// An unreadable field name is recorded and the search continues with the
						// remaining fields.
						corruptData.add(new CorruptDataExt1Impl(e.getCorruptData(), "Bad field name. CorruptData: " + oField.toString()));
					}					
				}
			}
			try {
				clazz = clazz.getSuperclass();
			} catch (CorruptDataException e) {
				corruptData.add(new CorruptDataExt1Impl(e.getCorruptData(), "Bad Superclass. CorruptData: " + clazz.toString()));
				// An unreadable superclass ends the walk, so the method reports and returns null.
				clazz = null;
			}
		}
		notifyCorruptDataListeners();
		return null;
	}

	@SuppressWarnings("unchecked")
	public <T> T decodeStaticField(JavaField javaField) {
		// The decoding object wraps no instance and is used only for decodeField. It receives each
		// listener registered here, so its errors reach the same listeners.
		JavaObjectExt1 javaObjectExt1 = new JavaObjectExt1Impl(null);
		for (Iterator iterator = errorListeners.iterator(); iterator.hasNext();) {
			ErrorListenerExt1 l = (ErrorListenerExt1) iterator.next();
			javaObjectExt1.addErrorListener(l);
		}
		
		T result = (T) javaObjectExt1.decodeField(javaField);
		
		return result;
	}

	
	@Override
	public int compareTo(Object o) {
		// A non-JavaClassExt1 argument throws ClassCastException. If either name cannot be read,
		// the result stays 0 and the classes compare as equal.
		JavaClassExt1 arg = (JavaClassExt1)o;
		int result = 0;
		try {
			result = getName().compareTo(arg.getName());
		} catch (CorruptDataException e) {
			exceptions.add(e);
		}
		notifyCorruptDataListeners();
		return result;
	}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.java.JavaClassExt1#getJavaClass()
	 */
	@Override
	public JavaClass getJavaClass() {
		return javaClass;
	}

	/**
	 * @param arg0
	 * @return
	 * @see com.ibm.dtfj.java.JavaClass#equals(java.lang.Object)
	 */
	public boolean equals(Object arg0) {
		// Unwraps an extension argument so a wrapper and its core class compare equal.
		if (arg0 instanceof JavaClassExt1) {
			arg0 = ((JavaClassExt1)arg0).getJavaClass();
		}
		return javaClass.equals(arg0);
	}

	/**
	 * @return
	 * @throws CorruptDataException
	 * @see com.ibm.dtfj.java.JavaClass#getClassLoader()
	 */
	public JavaClassLoader getClassLoader() throws CorruptDataException {
		// This and the remaining forwarders pass the core class's exceptions through unchanged and
		// record nothing in the listener lists.
		return javaClass.getClassLoader();
	}

	/**
	 * @return
	 * @throws CorruptDataException
	 * @see com.ibm.dtfj.java.JavaClass#getComponentType()
	 */
	public JavaClass getComponentType() throws CorruptDataException {
		return javaClass.getComponentType();
	}

	/**
	 * @return
	 * @see com.ibm.dtfj.java.JavaClass#getConstantPoolReferences()
	 */
	public Iterator getConstantPoolReferences() {
		return javaClass.getConstantPoolReferences();
	}

	/**
	 * @return
	 * @see com.ibm.dtfj.java.JavaClass#getDeclaredFields()
	 */
	public Iterator getDeclaredFields() {
		return javaClass.getDeclaredFields();
	}

	/**
	 * @return
	 * @see com.ibm.dtfj.java.JavaClass#getDeclaredMethods()
	 */
	public Iterator getDeclaredMethods() {
		return javaClass.getDeclaredMethods();
	}

	/**
	 * @return
	 * @see com.ibm.dtfj.java.JavaClass#getID()
	 */
	public ImagePointer getID() {
		return javaClass.getID();
	}

	/**
	 * @return
	 * @throws DataUnavailable
	 * @throws CorruptDataException
	 * @see com.ibm.dtfj.java.JavaClass#getInstanceSize()
	 */
	public long getInstanceSize() throws DataUnavailable,
			CorruptDataException {
		return javaClass.getInstanceSize();
	}

	/**
	 * @return
	 * @see com.ibm.dtfj.java.JavaClass#getInterfaces()
	 */
	public Iterator getInterfaces() {
		return javaClass.getInterfaces();
	}

	/**
	 * @return
	 * @throws CorruptDataException
	 * @see com.ibm.dtfj.java.JavaClass#getModifiers()
	 */
	public int getModifiers() throws CorruptDataException {
		return javaClass.getModifiers();
	}

	/**
	 * @return
	 * @throws CorruptDataException
	 * @see com.ibm.dtfj.java.JavaClass#getName()
	 */
	public String getName() throws CorruptDataException {
		return javaClass.getName();
	}

	/**
	 * @return
	 * @throws CorruptDataException
	 * @see com.ibm.dtfj.java.JavaClass#getObject()
	 */
	public JavaObject getObject() throws CorruptDataException {
		return javaClass.getObject();
	}

	/**
	 * @return
	 * @throws DataUnavailable
	 * @throws CorruptDataException
	 * @see com.ibm.dtfj.java.JavaClass#getProtectionDomain()
	 */
	public JavaObject getProtectionDomain() throws DataUnavailable,
			CorruptDataException {
		return javaClass.getProtectionDomain();
	}

	/**
	 * @return
	 * @see com.ibm.dtfj.java.JavaClass#getReferences()
	 */
	public Iterator getReferences() {
		return javaClass.getReferences();
	}

	/**
	 * @return
	 * @throws CorruptDataException
	 * @see com.ibm.dtfj.java.JavaClass#getSuperclass()
	 */
	public JavaClass getSuperclass() throws CorruptDataException {
		// Returns the core superclass unwrapped; DTFJExt1Adapter.adapt gives it the extension
		// methods.
		return javaClass.getSuperclass();
	}

	/**
	 * @return
	 * @see com.ibm.dtfj.java.JavaClass#hashCode()
	 */
	public int hashCode() {
		// Taken from the core class, matching equals, which also compares the core objects.
		return javaClass.hashCode();
	}

	/**
	 * @return
	 * @throws CorruptDataException
	 * @see com.ibm.dtfj.java.JavaClass#isArray()
	 */
	public boolean isArray() throws CorruptDataException {
		return javaClass.isArray();
	}
}
