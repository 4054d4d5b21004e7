/*
 * Extends JavaClass with lookups by name for a superclass, a static field value and a field, typed
 * decoding of a static field, and error-listener registration.
 */
package com.ibm.dtfj.java;

/**
 * An extension of {@link com.ibm.dtfj.java.JavaClass}
 * 
 */
public interface JavaClassExt1 extends JavaClass
{
	
	public boolean checkSuperclassFor(String className);

	public <T>T getStaticFieldValue(String fieldName);

	public <T> T decodeStaticField(JavaField javaField);

	public void addErrorListener(ErrorListenerExt1 listener);

	public void removeErrorListener(ErrorListenerExt1 listener);

	public JavaFieldExt1 findField(String fieldName);
	
	public JavaClass getJavaClass();
}
