/*
 * Wraps a JavaClassLoader to add a lookup of a defined class by its image address, returning that
 * class wrapped as a JavaClassExt1Impl. Every other method delegates to the wrapped loader.
 * Corrupt entries met during the lookup are recorded in the inherited corruptData collection, and
 * listeners are notified before the method returns.
 */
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
 * This class extends the JavaClassLoader, allowing the user to search for a JavaClassExt1
 * instance within the JavaClassLoader. This allows the user to make use of the 
 * JavaClassExt1 methods.
 */
public class JavaClassLoaderExt1Impl extends AbstractExt1Impl implements JavaClassLoaderExt1 {

	private JavaClassLoader javaClassLoader;

	public JavaClassLoaderExt1Impl(JavaClassLoader javaClassLoader) {
		this.javaClassLoader = javaClassLoader;
	}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.java.JavaClassLoaderExt1#findClass(com.ibm.dtfj.image.ImagePointer)
	 */
	public JavaClassExt1 findClass(ImagePointer imagePointer) {
		// A linear scan over defined classes only; cached classes are not searched.
		Iterator<?> definedClasses = javaClassLoader.getDefinedClasses();
		while (definedClasses.hasNext()) {
			JavaClass javaClass;
			Object oJavaClass = definedClasses.next();
			// Corrupt entries are recorded and skipped so that later classes can still match.
			if (oJavaClass instanceof CorruptData) {
				corruptData.add(new CorruptDataExt1Impl((CorruptData)oJavaClass, "Couldn't get this JavaClass from this iterator. CorruptData: " + oJavaClass.toString())); //$NON-NLS-1$
			} else {
				javaClass = (JavaClass)oJavaClass;
				// imagePointer must not be null, because equals is called on it.
				if (imagePointer.equals(javaClass.getID())) {
					notifyCorruptDataListeners();
					// The first class whose ID matches is returned. A new wrapper is made on each
					// call, and null comes back when nothing matches.
					return new JavaClassExt1Impl(javaClass);
				}
			}
		}
		notifyCorruptDataListeners();
		return null;
	}

	@Override
	public boolean equals(Object arg0) {
		return javaClassLoader.equals(arg0);
	}

	public JavaClass findClass(String arg0) throws CorruptDataException {
		return javaClassLoader.findClass(arg0);
	}

	public Iterator getCachedClasses() {
		return javaClassLoader.getCachedClasses();
	}

	public Iterator getDefinedClasses() {
		return javaClassLoader.getDefinedClasses();
	}

	public JavaObject getObject() throws CorruptDataException {
		return javaClassLoader.getObject();
	}

	@Override
	public int hashCode() {
		return javaClassLoader.hashCode();
	}

}
