/*
 * Extends JavaClassLoader with a class lookup that takes an ImagePointer and returns the extended
 * class type, plus adding and removing error listeners.
 */
package com.ibm.dtfj.java;

import com.ibm.dtfj.image.ImagePointer;

/**
 * An extension of {@link com.ibm.dtfj.java.JavaClassLoader}
 * 
 */
public interface JavaClassLoaderExt1 extends JavaClassLoader
{

	public JavaClassExt1 findClass(ImagePointer classnamePointer);

	public void addErrorListener(ErrorListenerExt1 listener);

	public void removeErrorListener(ErrorListenerExt1 listener);

}
