package com.ibm.dtfj.analyzer.helpers;

import com.ibm.dtfj.analyzer.base.SimpleAnalyzerBean;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.j2se.wrappers.StringWrapper;
import com.ibm.dtfj.analyzer.util.AnalyzerException;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaObject;

/**
 * Wraps one value read from the heap: a JavaObject, a JavaClass, a String or a boxed primitive
 * read from a field. The type tests never throw; the value getters throw a DTFJException when the
 * value is not of the type asked for. Two wrappers are equal when they wrap equal values, whatever
 * the wrapper class, so that list walks and map lookups can compare freshly built wrappers.
 */
public class ValueWrapper extends SimpleAnalyzerBean {

	/**
	 * Get the value wrapper for a value (may come from a cache).
	 * @param context The current context
	 * @param parent The value
	 * @return The wrapper, or null for a null value
	 */
	public static ValueWrapper getValueWrapperInstance(IAnalyzerContext context, Object parent) {
		return (ValueWrapper)getInstance(context, ValueWrapper.class.getName(), parent);
	}

	/**
	 * Constructor.  Do not call directly; getValueWrapperInstance() should be used instead.
	 */
	public ValueWrapper() {
		super();
	}

	/**
	 * The wrapped value. A wrapper whose parent is another wrapper stands for that wrapper's value.
	 */
	public Object getRawValue() {
		Object value = getParent();
		if(value instanceof ValueWrapper) {
			return ((ValueWrapper)value).getRawValue();
		}
		return value;
	}

	/**
	 * The same value under another wrapper
	 * @param wrapperClassName the class name of the wrapper (an ObjectWrapper or a subclass)
	 */
	public ObjectWrapper getObjectWrapper(String wrapperClassName) {
		return (ObjectWrapper)getInstance(getContext(), wrapperClassName, getRawValue());
	}

	public boolean isJavaObject() {
		return getRawValue() instanceof JavaObject;
	}

	public boolean isJavaClass() {
		return getRawValue() instanceof JavaClass;
	}

	public boolean isString() {
		return getRawValue() instanceof String;
	}

	public boolean isBoolean() {
		return getRawValue() instanceof Boolean;
	}

	public boolean isInteger() {
		return getRawValue() instanceof Integer;
	}

	public boolean isShort() {
		return getRawValue() instanceof Short;
	}

	public boolean isLong() {
		return getRawValue() instanceof Long;
	}

	public boolean isByte() {
		return getRawValue() instanceof Byte;
	}

	public boolean isCharacter() {
		return getRawValue() instanceof Character;
	}

	public boolean isDouble() {
		return getRawValue() instanceof Double;
	}

	public boolean isFloat() {
		return getRawValue() instanceof Float;
	}

	/**
	 * Whether the value is of the given class or of a subclass of it.
	 * For a JavaObject its class is tested, for a JavaClass the class itself, and for a value read
	 * from a field (a String or a boxed primitive) the Java class of that value.
	 * @param slashedClassName a class name such as "java/util/HashMap"
	 */
	public boolean isInstanceOf(String slashedClassName) {
		Object value = getRawValue();
		try {
			JavaClass cls = null;
			if(value instanceof JavaObject) {
				cls = ((JavaObject)value).getJavaClass();
			} else if(value instanceof JavaClass) {
				cls = (JavaClass)value;
			} else if(value != null) {
				for(Class c = value.getClass(); c != null; c = c.getSuperclass()) {
					if(c.getName().replace('.', '/').equals(slashedClassName)) {
						return true;
					}
				}
			}
			for(; cls != null; cls = cls.getSuperclass()) {
				if(slashedClassName.equals(cls.getName())) {
					return true;
				}
			}
		} catch(DTFJException e) {
			recordInternalExceptionStatic(e);
		}
		return false;
	}

	/**
	 * The type signature of the value, in the canonical form of OneJavaClass (e.g. "java.lang.String"),
	 * or null if it cannot be read
	 */
	public String getTypeSignature() {
		Object value = getRawValue();
		try {
			if(value instanceof JavaObject) {
				return getOneJavaObjectValue().getTypeSignature();
			} else if(value instanceof JavaClass) {
				return OneJavaClass.getTypeSignature((JavaClass)value);
			} else if(value != null) {
				return value.getClass().getName();
			}
		} catch(DTFJException e) {
			recordInternalExceptionStatic(e);
		}
		return null;
	}

	/**
	 * The text of a String value, or of a java/lang/String object in the heap
	 */
	public String getStringValue() throws DTFJException {
		Object value = getRawValue();
		if(value instanceof String) {
			return (String)value;
		}
		if(value instanceof JavaObject && isInstanceOf("java/lang/String")) {
			return getObjectWrapper(StringWrapper.class.getName()).getStringValue();
		}
		throw wrongType("String");
	}

	public boolean getBooleanValue() throws DTFJException {
		return ((Boolean)getPrimitive(Boolean.class)).booleanValue();
	}

	public int getIntegerValue() throws DTFJException {
		return ((Integer)getPrimitive(Integer.class)).intValue();
	}

	public short getShortValue() throws DTFJException {
		return ((Short)getPrimitive(Short.class)).shortValue();
	}

	public long getLongValue() throws DTFJException {
		return ((Long)getPrimitive(Long.class)).longValue();
	}

	public byte getByteValue() throws DTFJException {
		return ((Byte)getPrimitive(Byte.class)).byteValue();
	}

	public char getCharacterValue() throws DTFJException {
		return ((Character)getPrimitive(Character.class)).charValue();
	}

	public double getDoubleValue() throws DTFJException {
		return ((Double)getPrimitive(Double.class)).doubleValue();
	}

	public float getFloatValue() throws DTFJException {
		return ((Float)getPrimitive(Float.class)).floatValue();
	}

	public JavaObject getJavaObjectValue() throws DTFJException {
		if(!isJavaObject()) {
			throw wrongType("JavaObject");
		}
		return (JavaObject)getRawValue();
	}

	public JavaClass getJavaClassValue() throws DTFJException {
		if(!isJavaClass()) {
			throw wrongType("JavaClass");
		}
		return (JavaClass)getRawValue();
	}

	public OneJavaObject getOneJavaObjectValue() throws DTFJException {
		return OneJavaObject.getInstance(getContext(), getJavaObjectValue());
	}

	public OneJavaClass getOneJavaClassValue() throws DTFJException {
		return OneJavaClass.getInstance(getContext(), getJavaClassValue());
	}

	/**
	 * The boxed primitive value of the given type. A boxed value that is still an object in the
	 * heap (e.g. a java/lang/Integer held in a collection) gives the value of its "value" field.
	 */
	private Object getPrimitive(Class type) throws DTFJException {
		Object value = getRawValue();
		if(value instanceof JavaObject) {
			ValueWrapper inner = getOneJavaObjectValue().getFieldValue("value", false);
			value = (inner == null) ? null : inner.getRawValue();
		}
		if(!type.isInstance(value)) {
			throw wrongType(type.getName());
		}
		return value;
	}

	private DTFJException wrongType(String expected) {
		return new AnalyzerException("Value {0} is not of type {1}", new Object[] { getRawValue(), expected });
	}

	/**
	 * Wrappers are equal when they wrap equal values, whatever the wrapper class.
	 */
	public boolean equals(Object other) {
		if(!(other instanceof ValueWrapper)) {
			return false;
		}
		Object value = getRawValue();
		Object otherValue = ((ValueWrapper)other).getRawValue();
		return (value == null) ? (otherValue == null) : value.equals(otherValue);
	}

	public int hashCode() {
		Object value = getRawValue();
		return (value == null) ? 0 : value.hashCode();
	}
}
