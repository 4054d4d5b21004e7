/*
 * Wraps a JavaField to turn its modifier bits and JVM type signature into readable text,
 * delegating every other JavaField method to the wrapped field. A CorruptDataException raised
 * while reading the field is recorded in the inherited exceptions collection rather than thrown.
 * Listeners are notified before each of the two decoding methods returns.
 */
package com.ibm.dtfj.java.extensions;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaField;
import com.ibm.dtfj.java.JavaFieldExt1;
import com.ibm.dtfj.java.JavaObject;

/**
 * This class provides addidional methods to access JavaField data via the 
 * JavaFieldExt1 inteface.
 *
 */
public class JavaFieldExt1Impl extends AbstractExt1Impl implements JavaFieldExt1 {

	private JavaField javaField;

	/**
	 * An existing JavaFieldExt1 is unwrapped, so wrappers never nest and delegation reaches the
	 * real field.
	 */
	public JavaFieldExt1Impl(JavaField javaField) {
		// check for javaField being instance of JavaFieldExt1. If so, get the JavaField from it
		if (javaField instanceof JavaFieldExt1)
			this.javaField = ((JavaFieldExt1)javaField).getJavaField();
		else
			this.javaField = javaField;
		setupErrorListenerCollections();
	}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.java.JavaFieldExt1#decodeFieldModifiers()
	 */
	public String decodeFieldModifiers() {
		// Names appear in this fixed order, not in source order, each separated by a space and
		// followed by one trailing space. For example, modifiers 0x19 (public, final, static) give
		// "final public static ", and 0 gives "".
		StringBuffer sb = new StringBuffer();
		try {
			// If the modifiers cannot be read, nothing has been appended yet, so the result is "".
			int modifiers = javaField.getModifiers();
			if ((modifiers & 0x400) == 0x400)
				{if (sb.length() != 0) {sb.append(" ");} sb.append("abstract");} //$NON-NLS-1$ //$NON-NLS-2$
			if ((modifiers & 0x10) == 0x10)	
				{if (sb.length() != 0) {sb.append(" ");} sb.append("final");} //$NON-NLS-1$ //$NON-NLS-2$
			if ((modifiers & 0x200) == 0x200)	
				{if (sb.length() != 0) {sb.append(" ");} sb.append("interface");} //$NON-NLS-1$ //$NON-NLS-2$
			if ((modifiers & 0x100) == 0x100)	
				{if (sb.length() != 0) {sb.append(" ");} sb.append("native");} //$NON-NLS-1$ //$NON-NLS-2$
			if ((modifiers & 0x2) == 0x2)	
				{if (sb.length() != 0) {sb.append(" ");} sb.append("private");} //$NON-NLS-1$ //$NON-NLS-2$
			if ((modifiers & 0x4) == 0x4)	
				{if (sb.length() != 0) {sb.append(" ");} sb.append("protected");} //$NON-NLS-1$ //$NON-NLS-2$
			if ((modifiers & 0x1) == 0x1)
				{if (sb.length() != 0) {sb.append(" ");} sb.append("public");} //$NON-NLS-1$ //$NON-NLS-2$
			if ((modifiers & 0x8) == 0x8)	
				{if (sb.length() != 0) {sb.append(" ");} sb.append("static");} //$NON-NLS-1$ //$NON-NLS-2$
			if ((modifiers & 0x800) == 0x800)
				{if (sb.length() != 0) {sb.append(" ");} sb.append("strict");} //$NON-NLS-1$ //$NON-NLS-2$
			if ((modifiers & 0x20) == 0x20)
				{if (sb.length() != 0) {sb.append(" ");} sb.append("synchronized");} //$NON-NLS-1$ //$NON-NLS-2$
			if ((modifiers & 0x80) == 0x80)
				{if (sb.length() != 0) {sb.append(" ");} sb.append("transient");} //$NON-NLS-1$ //$NON-NLS-2$
			if ((modifiers & 0x40) == 0x40)
				{if (sb.length() != 0) {sb.append(" ");} sb.append("volatile");} //$NON-NLS-1$ //$NON-NLS-2$
			
			// The trailing space lets a caller put the type straight after the modifier text.
			if (sb.length() != 0) {sb.append(" ");} //$NON-NLS-1$
		} catch (CorruptDataException e) {
			exceptions.add(e);
		}
		notifyCorruptDataListeners();
		return sb.toString();
	}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.java.JavaFieldExt1#getType()
	 */
	public String getType() {
		// Returns null when the signature is corrupt, after recording the exception and notifying
		// listeners; otherwise it returns the decoded type name.
		String result = null;
		String sigString = null;
		try {
			sigString = javaField.getSignature();
		} catch (CorruptDataException e) {
			exceptions.add(e);
			notifyCorruptDataListeners();
			return null;
		}
		result = decodeSignature(sigString);
		notifyCorruptDataListeners();
		return result;
	}

	/**
	 * Decodes a JVM field descriptor from its first character. Primitive codes map to keywords,
	 * '[' recurses on the rest and adds "[]", and anything else is taken as an object type with
	 * its first and last characters removed.
	 */
	private String decodeSignature(String sigString) {
		String result = null;
		String resultSuffix = null;
		switch (sigString.charAt(0)) {
			case 'B':
				result = "byte"; //$NON-NLS-1$
				break;
			case 'C':
				result = "char"; //$NON-NLS-1$
				break;
			case 'D':
				result = "double"; //$NON-NLS-1$
				break;
			case 'F':
				result = "float"; //$NON-NLS-1$
				break;
			case 'I':
				result = "int"; //$NON-NLS-1$
				break;
			case 'J':
				result = "long"; //$NON-NLS-1$
				break;
			case 'S':
				result = "short"; //$NON-NLS-1$
				break;
			case 'Z':
				result = "boolean"; //$NON-NLS-1$
				break;
			// Each level of array nesting adds one "[]" as the recursion unwinds: "[[I" becomes
			// "int" inside, then "int[]", then "int[][]".
			case '[':
				resultSuffix = "[]"; //$NON-NLS-1$
				sigString = sigString.substring(1);
				result = decodeSignature(sigString);
				break;
			// For "Ljava/lang/String;" this drops the leading 'L' and the trailing ';', giving
			// "java/lang/String"; the slashes are kept.
			default:
				char[] signature = sigString.toCharArray();
				result = new String(signature, 1, signature.length - 2);
				break;
		}
		return resultSuffix != null ? result + resultSuffix : result;
	}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.java.JavaFieldExt1#getJavaField()
	 */
	public JavaField getJavaField() {
		return javaField;
	}
	/**
	 * equals and hashCode both delegate to the wrapped field, which keeps them consistent with
	 * each other.
	 */
	@Override
	public boolean equals(Object arg0) {
		return javaField.equals(arg0);
	}

	public Object get(JavaObject arg0) throws CorruptDataException,
			MemoryAccessException {
		return javaField.get(arg0);
	}

	public boolean getBoolean(JavaObject arg0) throws CorruptDataException,
			MemoryAccessException {
		return javaField.getBoolean(arg0);
	}

	public byte getByte(JavaObject arg0) throws CorruptDataException,
			MemoryAccessException {
		return javaField.getByte(arg0);
	}

	public char getChar(JavaObject arg0) throws CorruptDataException, MemoryAccessException {
		return javaField.getChar(arg0);
	}

	public JavaClass getDeclaringClass() throws CorruptDataException,
			DataUnavailable {
		return javaField.getDeclaringClass();
	}

	public double getDouble(JavaObject arg0) throws CorruptDataException, MemoryAccessException {
		return javaField.getDouble(arg0);
	}

	public float getFloat(JavaObject arg0) throws CorruptDataException, MemoryAccessException {
		return javaField.getFloat(arg0);
	}

	public int getInt(JavaObject arg0) throws CorruptDataException, MemoryAccessException {
		return javaField.getInt(arg0);
	}

	public long getLong(JavaObject arg0) throws CorruptDataException,
			MemoryAccessException {
		return javaField.getLong(arg0);
	}

	public int getModifiers() throws CorruptDataException {
		return javaField.getModifiers();
	}

	public String getName() throws CorruptDataException {
		return javaField.getName();
	}

	public short getShort(JavaObject arg0) throws CorruptDataException,
			MemoryAccessException {
		return javaField.getShort(arg0);
	}

	public String getSignature() throws CorruptDataException {
		return javaField.getSignature();
	}

	public String getString(JavaObject arg0) throws CorruptDataException,
			MemoryAccessException {
		return javaField.getString(arg0);
	}

	@Override
	public int hashCode() {
		return javaField.hashCode();
	}

	public boolean isNestedPacked() throws CorruptDataException,
			MemoryAccessException {
		return javaField.isNestedPacked();
	}

	public boolean isNestedPackedArray() throws CorruptDataException,
			MemoryAccessException {
		return javaField.isNestedPackedArray();
	}

}
