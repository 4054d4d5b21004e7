/*
 * Wraps a core JavaField, forwards its accessors, and adds two readable forms: a space-separated
 * modifier list and a source-style type name decoded from the field's JVM signature. Both of these
 * catch CorruptDataException, report it through the inherited listener lists, and return empty or
 * null text instead of throwing.
 */
package com.ibm.dtfj.java.extensions;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaField;
import com.ibm.dtfj.java.JavaFieldExt1;
import com.ibm.dtfj.java.JavaObject;

import java.lang.reflect.Modifier;

/**
 * Implementation of the JavaFieldExt1 interface.
 * 
 * 
 */
public class JavaFieldExt1Impl extends AbstractExt1Impl implements JavaFieldExt1 {
	/**
	 * The constructor unwraps an extension argument once, so this normally holds the core field
	 * rather than another wrapper.
	 */
	private JavaField javaField;

	public JavaFieldExt1Impl(JavaField javaField) {
		if (javaField instanceof JavaFieldExt1) {
			this.javaField = ((JavaFieldExt1)javaField).getJavaField();
		} else {
			this.javaField = javaField;			
		}
		setupErrorListenerCollections();
	}
	/**
	 * The words follow the fixed order of the checks below, not source order. For example,
	 * PRIVATE|STATIC|FINAL gives "final private static " with a trailing space. Zero modifiers
	 * give the empty string, and so does a failure to read the modifiers, after it is reported.
	 */
	public String decodeFieldModifiers() {
		StringBuffer sb = new StringBuffer();
    	try {
    		int modifiers = javaField.getModifiers();
			if ( (modifiers & Modifier.ABSTRACT) == Modifier.ABSTRACT) {
				// A separator goes in only after an earlier word, so the text never starts with a
				// space.
				if (sb.length() != 0) sb.append(" ");
				sb.append("abstract");
			}
			if ( (modifiers & Modifier.FINAL) == Modifier.FINAL) {
				if (sb.length() != 0) sb.append(" ");
				sb.append("final");
			}
			if ( (modifiers & Modifier.INTERFACE) == Modifier.INTERFACE) {
				if (sb.length() != 0) sb.append(" ");
				sb.append("interface");
			}
			if ( (modifiers & Modifier.NATIVE) == Modifier.NATIVE) {
				if (sb.length() != 0) sb.append(" ");
				sb.append("native");
			}
			if ( (modifiers & Modifier.PRIVATE) == Modifier.PRIVATE) {
				if (sb.length() != 0) sb.append(" ");
				sb.append("private");
			}
			if ( (modifiers & Modifier.PROTECTED) == Modifier.PROTECTED) {
				if (sb.length() != 0) sb.append(" ");
				sb.append("protected");
			}
			if ( (modifiers & Modifier.PUBLIC) == Modifier.PUBLIC) {
				if (sb.length() != 0) sb.append(" ");
				sb.append("public");
			}
			if ( (modifiers & Modifier.STATIC) == Modifier.STATIC) {
				if (sb.length() != 0) sb.append(" ");
				sb.append("static");
			}
			if ( (modifiers & Modifier.STRICT) == Modifier.STRICT) {
				if (sb.length() != 0) sb.append(" ");
				sb.append("strict");
			}
			if ( (modifiers & Modifier.SYNCHRONIZED) == Modifier.SYNCHRONIZED) {
				if (sb.length() != 0) sb.append(" ");
				sb.append("synchronized");
			}
			if ( (modifiers & Modifier.TRANSIENT) == Modifier.TRANSIENT) {
				if (sb.length() != 0) sb.append(" ");
				sb.append("transient");
			}
			if ( (modifiers & Modifier.VOLATILE) == Modifier.VOLATILE) {
				if (sb.length() != 0) sb.append(" ");
				sb.append("volatile");
			}
			// Ends any non-empty result with exactly one space; an empty result stays empty.
			if (sb.length() != 0) sb.append(" ");
		} catch (CorruptDataException e) {
			this.exceptions.add(e);
		}

		notifyCorruptDataListeners();
		return sb.toString();
	}

	public String getType() {
		String result = null;
		String sigString;
		try {
			sigString = javaField.getSignature();
		} catch (CorruptDataException e) {
			exceptions.add(e);
			// Listeners are told of the failure before null is returned, so the cause is still
			// reported.
			notifyCorruptDataListeners();
			return null;
		}
		result = decodeSignature(sigString);
		notifyCorruptDataListeners();
		return result;
	}
	
	/**
	 * Decodes a JVM field descriptor into source form, for example "I" gives "int" and "[J" gives
	 * "long[]". For "[[Ljava/lang/String;" each '[' strips one character and recurses: the
	 * innermost call gives "java/lang/String", then "[]" is added twice. The slashes are kept and
	 * not turned into dots. An empty signature throws StringIndexOutOfBoundsException at charAt,
	 * and getType does not catch it.
	 */
	private String decodeSignature(String sigString) {
		String result = null;
		String resultSuffix = null;
		switch (sigString.charAt(0)) {
		case 'B':
			result = "byte";
			break;
		case 'C':
			result = "char";
			break;
		case 'D':
			result = "double";
			break;
		case 'F':
			result = "float";
			break;
		case 'I':
			result = "int";
			break;
		case 'J':
			result = "long";
			break;
		case 'S':
			result = "short";
			break;
		case 'Z':
			result = "boolean";
			break;
		// Each '[' adds "[]" after the rest is decoded, so the dimensions build up from the inside
		// out.
		case '[':	// array type
			resultSuffix = "[]";
			sigString = sigString.substring(1);
			result = decodeSignature(sigString);
			break;
		// Any other first character is treated as an object type; the first and last characters
		// are dropped, so "Lx;" gives "x".
		default:
//			Strip leading L and trailing ;
			final char [] buf = sigString.toCharArray();
			result = new String(buf, 1, buf.length-2);
			break;
		}
		
		if (resultSuffix != null) {
			result += resultSuffix;
		}

		return result;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.dtfj.java.JavaFieldExt1#getJavaField()
	 */
	@Override
	public JavaField getJavaField() {
		return javaField;
	}

	/**
	 * @param arg0
	 * @return
	 * @see com.ibm.dtfj.java.JavaField#equals(java.lang.Object)
	 */
	public boolean equals(Object arg0) {
		// Unwraps an extension argument so a wrapper and its core field compare equal.
		if (arg0 instanceof JavaFieldExt1) {
			arg0 = ((JavaFieldExt1)arg0).getJavaField();
		}
		return javaField.equals(arg0);
	}

	/**
	 * @param arg0
	 * @return
	 * @throws CorruptDataException
	 * @throws MemoryAccessException
	 * @see com.ibm.dtfj.java.JavaField#get(com.ibm.dtfj.java.JavaObject)
	 */
	public Object get(JavaObject arg0) throws CorruptDataException,
			MemoryAccessException {
		// This and the other forwarders pass the core field's exceptions through unchanged and do
		// not feed the listener lists.
		return javaField.get(arg0);
	}

	/**
	 * @param arg0
	 * @return
	 * @throws CorruptDataException
	 * @throws MemoryAccessException
	 * @see com.ibm.dtfj.java.JavaField#getBoolean(com.ibm.dtfj.java.JavaObject)
	 */
	public boolean getBoolean(JavaObject arg0) throws CorruptDataException,
			MemoryAccessException {
		return javaField.getBoolean(arg0);
	}

	/**
	 * @param arg0
	 * @return
	 * @throws CorruptDataException
	 * @throws MemoryAccessException
	 * @see com.ibm.dtfj.java.JavaField#getByte(com.ibm.dtfj.java.JavaObject)
	 */
	public byte getByte(JavaObject arg0) throws CorruptDataException,
			MemoryAccessException {
		return javaField.getByte(arg0);
	}

	/**
	 * @param arg0
	 * @return
	 * @throws CorruptDataException
	 * @throws MemoryAccessException
	 * @see com.ibm.dtfj.java.JavaField#getChar(com.ibm.dtfj.java.JavaObject)
	 */
	public char getChar(JavaObject arg0) throws CorruptDataException,
			MemoryAccessException {
		return javaField.getChar(arg0);
	}

	/**
	 * @return
	 * @throws CorruptDataException
	 * @throws DataUnavailable
	 * @see com.ibm.dtfj.java.JavaField#getDeclaringClass()
	 */
	public JavaClass getDeclaringClass() throws CorruptDataException,
			DataUnavailable {
		return javaField.getDeclaringClass();
	}

	/**
	 * @param arg0
	 * @return
	 * @throws CorruptDataException
	 * @throws MemoryAccessException
	 * @see com.ibm.dtfj.java.JavaField#getDouble(com.ibm.dtfj.java.JavaObject)
	 */
	public double getDouble(JavaObject arg0) throws CorruptDataException,
			MemoryAccessException {
		return javaField.getDouble(arg0);
	}

	/**
	 * @param arg0
	 * @return
	 * @throws CorruptDataException
	 * @throws MemoryAccessException
	 * @see com.ibm.dtfj.java.JavaField#getFloat(com.ibm.dtfj.java.JavaObject)
	 */
	public float getFloat(JavaObject arg0) throws CorruptDataException,
			MemoryAccessException {
		return javaField.getFloat(arg0);
	}

	/**
	 * @param arg0
	 * @return
	 * @throws CorruptDataException
	 * @throws MemoryAccessException
	 * @see com.ibm.dtfj.java.JavaField#getInt(com.ibm.dtfj.java.JavaObject)
	 */
	public int getInt(JavaObject arg0) throws CorruptDataException,
			MemoryAccessException {
		return javaField.getInt(arg0);
	}

	/**
	 * @param arg0
	 * @return
	 * @throws CorruptDataException
	 * @throws MemoryAccessException
	 * @see com.ibm.dtfj.java.JavaField#getLong(com.ibm.dtfj.java.JavaObject)
	 */
	public long getLong(JavaObject arg0) throws CorruptDataException,
			MemoryAccessException {
		return javaField.getLong(arg0);
	}

	/**
	 * @return
	 * @throws CorruptDataException
	 * @see com.ibm.dtfj.java.JavaField#getModifiers()
	 */
	public int getModifiers() throws CorruptDataException {
		return javaField.getModifiers();
	}

	/**
	 * @return
	 * @throws CorruptDataException
	 * @see com.ibm.dtfj.java.JavaField#getName()
	 */
	public String getName() throws CorruptDataException {
		return javaField.getName();
	}

	/**
	 * @param arg0
	 * @return
	 * @throws CorruptDataException
	 * @throws MemoryAccessException
	 * @see com.ibm.dtfj.java.JavaField#getShort(com.ibm.dtfj.java.JavaObject)
	 */
	public short getShort(JavaObject arg0) throws CorruptDataException,
			MemoryAccessException {
		return javaField.getShort(arg0);
	}

	/**
	 * @return
	 * @throws CorruptDataException
	 * @see com.ibm.dtfj.java.JavaField#getSignature()
	 */
	public String getSignature() throws CorruptDataException {
		return javaField.getSignature();
	}

	/**
	 * @param arg0
	 * @return
	 * @throws CorruptDataException
	 * @throws MemoryAccessException
	 * @see com.ibm.dtfj.java.JavaField#getString(com.ibm.dtfj.java.JavaObject)
	 */
	public String getString(JavaObject arg0) throws CorruptDataException,
			MemoryAccessException {
		return javaField.getString(arg0);
	}

	/**
	 * @return
	 * @see com.ibm.dtfj.java.JavaField#hashCode()
	 */
	public int hashCode() {
		// Taken from the core field, matching equals, which also compares the core objects.
		return javaField.hashCode();
	}

	/**
	 * @return
	 * @throws CorruptDataException
	 * @throws MemoryAccessException
	 * @see com.ibm.dtfj.java.JavaField#isNestedPacked()
	 */
	public boolean isNestedPacked() throws CorruptDataException,
			MemoryAccessException {
		return javaField.isNestedPacked();
	}

	/**
	 * @return
	 * @throws CorruptDataException
	 * @throws MemoryAccessException
	 * @see com.ibm.dtfj.java.JavaField#isNestedPackedArray()
	 */
	public boolean isNestedPackedArray() throws CorruptDataException,
			MemoryAccessException {
		return javaField.isNestedPackedArray();
	}
}
