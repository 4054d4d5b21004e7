package com.ibm.dtfj.analyzer.j2se.wrappers;

import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.util.AnalyzerException;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaObject;

/**
 *  String wrapper class
 */
public class StringWrapper extends ObjectWrapper {
	/**
	 * Obtain an instance of this wrapper class.  
	 * @param context The current context.
	 * @param parent The class instance to wrap.
	 * @return A StringWrapper that is initialized to wrap the given class instance.
	 */
	public static StringWrapper getInstance(IAnalyzerContext context, JavaObject parent) {
		// Returns the wrapper registered for this class name, cast to StringWrapper.
		return (StringWrapper)getInstance(context, StringWrapper.class.getName(), parent);
	}
	
	/**
	 * Constructor.  Do not call directly; getInstance() should be used instead.
	 * @see #getInstance
	 */
	public StringWrapper() {
		super();
	}

	/**
	 * Binds this wrapper to exactly one object; the assert forbids rebinding, and anything not an
	 * instance of java/lang/String is rejected with IllegalArgumentException.
	 */
	public void setParent(Object parent) {
		assert theJavaObject==null;
		super.setParent(parent);
		theJavaObject = (JavaObject)parent;
		if (!this.isInstanceOf("java/lang/String")) {
			throw new IllegalArgumentException("Attempting to initialize a StringWrapper with an object of the wrong type: "+IdentityStringHelper.buildIdentString(parent));
		}
	}
	
	public String getData () throws DTFJException {
			// Copy the "count" chars starting at "offset" out of the backing char array
			ObjectWrapper ojo = ObjectWrapper.getInstance(getContext(), theJavaObject);
			JavaObject value = ojo.getValueAtPath("value").getJavaObjectValue();
			if (!value.isArray()) throw new AnalyzerException("StringWrapper.Data() was expecting an array of chars");
			// Only the slice offset..offset+count-1 of the backing array belongs to this string.
			// For example, offset 2 and count 3 over a 10-char array copy indices 2, 3 and 4.
			int offset = ojo.getValueAtPath("offset").getIntegerValue();
			int size = ojo.getValueAtPath("count").getIntegerValue();
			// A count of 0 yields an empty string.
			char[] contents = new char[size];
			value.arraycopy(offset, contents, 0, size);
			return new String(contents);
	};

	/**
	 * Same text as getData().
	 */
	public String getStringValue() throws DTFJException {
		return getData();
	}
	
	private JavaObject theJavaObject;

}
