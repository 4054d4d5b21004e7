package com.ibm.dtfj.java.extensions;

import com.ibm.dtfj.image.CorruptData;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaClassExt1;
import com.ibm.dtfj.java.JavaClassLoader;
import com.ibm.dtfj.java.JavaClassLoaderExt1;
import com.ibm.dtfj.java.JavaObject;

import java.util.Iterator;

/**
 * Implementation of the JavaClassLoaderExt1 interface.
 * 
 * 
 */
public class JavaClassLoaderExt1Impl extends AbstractExt1Impl implements
		JavaClassLoaderExt1 {
	private JavaClassLoader javaClassLoader;

	public JavaClassLoaderExt1Impl(JavaClassLoader javaClassLoader) {
		this.javaClassLoader = javaClassLoader;
		setupErrorListenerCollections();
	}
	/**
	 * Finds a JavaClass for this JavaClassLoader. This method throws no exceptions as it relies on iterating through the loader's classes.
	 * 
	 * @param address
	 *            the address of the JavaClass to find
	 * @return the JavaClass, or null if not found
	 */
	public JavaClassExt1 findClass(ImagePointer address) {
		for (Iterator iterDefinedClasses = javaClassLoader.getDefinedClasses(); iterDefinedClasses.hasNext();) {
			Object oJavaClass = iterDefinedClasses.next();
			JavaClass javaClass;
			// Corrupt entries are recorded and skipped, and the scan carries on. They are reported
			// together when the method returns.
			if (oJavaClass instanceof CorruptData) {
				corruptData.add(new CorruptDataExt1Impl((CorruptData)oJavaClass, "Couldn't get this JavaClass from this iterator. CorruptData: " + oJavaClass.toString()));
			} else {
				javaClass = (JavaClass) oJavaClass;
				if (address.equals(javaClass.getID())) {
					notifyCorruptDataListeners();
					return new JavaClassExt1Impl(javaClass);
				}
			}
			
		}
		notifyCorruptDataListeners();
		return null;
	}

	/**
	 * @param arg0
	 * @return
	 * @see com.ibm.dtfj.java.JavaClassLoader#equals(java.lang.Object)
	 */
	public boolean equals(Object arg0) {
		// Equality and hash code delegate to the wrapped loader.
		if (arg0 instanceof JavaClassLoaderExt1Impl) {
			arg0 = ((JavaClassLoaderExt1Impl) arg0).javaClassLoader;
		}
		return javaClassLoader.equals(arg0);
	}

	/**
	 * @param arg0
	 * @return
	 * @throws CorruptDataException
	 * @see com.ibm.dtfj.java.JavaClassLoader#findClass(java.lang.String)
	 */
	public JavaClass findClass(String arg0) throws CorruptDataException {
		return javaClassLoader.findClass(arg0);
	}

	/**
	 * @return
	 * @see com.ibm.dtfj.java.JavaClassLoader#getCachedClasses()
	 */
	public Iterator getCachedClasses() {
		return javaClassLoader.getCachedClasses();
	}

	/**
	 * @return
	 * @see com.ibm.dtfj.java.JavaClassLoader#getDefinedClasses()
	 */
	public Iterator getDefinedClasses() {
		return javaClassLoader.getDefinedClasses();
	}

	/**
	 * @return
	 * @throws CorruptDataException
	 * @see com.ibm.dtfj.java.JavaClassLoader#getObject()
	 */
	public JavaObject getObject() throws CorruptDataException {
		return javaClassLoader.getObject();
	}

	/**
	 * @return
	 * @see com.ibm.dtfj.java.JavaClassLoader#hashCode()
	 */
	public int hashCode() {
		return javaClassLoader.hashCode();
	}
}
