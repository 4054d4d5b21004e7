package com.ibm.dtfj.java;

/**
 * An extension of {@link com.ibm.dtfj.java.JavaObject}
 * 
 */
public interface JavaObjectExt1 extends JavaObject
{
	/**
	 * The argument's array type fixes T, so the caller chooses the element type.
	 */
	public <T> T[] getArrayElements(T[] array);
	
	/**
	 * Get the JavaMonitor for this object
	 * @param javaRuntime
	 * @return wrapping {@link com.ibm.dtfj.java.JavaMonitor}
	 */
	public JavaMonitor getJavaMonitor(JavaRuntime javaRuntime);

	public String getStringObjectData();
	
	/**
	 * T is inferred at the call site, so a mismatched type throws ClassCastException there.
	 */
	public <T>T getFieldValue(String fieldName);
	
	public <T>T getFieldValue(JavaClass javaClass, String fieldName);

	public <T> T decodeField(JavaField javaField);

	public void addErrorListener(ErrorListenerExt1 listener);

	public void removeErrorListener(ErrorListenerExt1 listener);
	
	public JavaObject getJavaObject();

}
