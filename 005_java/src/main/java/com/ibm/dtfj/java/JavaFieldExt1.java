/*
 * Extends JavaField with string forms of its modifiers and type, error-listener registration, and
 * access to a JavaField.
 */
package com.ibm.dtfj.java;

/**
 * An extension of {@link com.ibm.dtfj.java.JavaField}
 * 
 */
public interface JavaFieldExt1 extends JavaField {

	String decodeFieldModifiers();
	String getType();
	void addErrorListener(ErrorListenerExt1 errorListener);
	void removeErrorListener(ErrorListenerExt1 errorListener);

	public JavaField getJavaField();

}
