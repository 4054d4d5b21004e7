/*
 * Wraps a char[] object from the image. setParent rejects anything whose type signature is not
 * "[C". getData lazily copies the whole array through the initialization helper. showStringValue
 * renders at most maxSize characters in quotes, followed by the "([C)" suffix.
 */
package com.ibm.dtfj.analyzer.helpers.objectwrapper;

import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.helpers.OneJavaClass;
import com.ibm.dtfj.analyzer.util.InitializationHelper;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaObject;

public class CharArrayWrapper extends ObjectWrapper {
	public static CharArrayWrapper getInstance(IAnalyzerContext context, JavaObject parent) {
		return (CharArrayWrapper) getInstance(context, CharArrayWrapper.class.getName(), parent);
	}

	private JavaObject theJavaObject;

	public void setParent(Object parent)
	{
		// Each wrapper is bound to a single parent, so a second setParent trips this assertion
		// when assertions are enabled.
		assert theJavaObject == null;
		super.setParent(parent);
		theJavaObject = (JavaObject) parent;
		// Make sure parent is proper type
		try {
			String sig = OneJavaClass.getTypeSignature(theJavaObject.getJavaClass());
			if (!sig.equals("[C")) {
				throw new IllegalArgumentException("Attempting to initialize a CharArrayWrapper with an object of type " + sig);
			}
		} catch (DTFJException e) {
			IllegalArgumentException e2 = new IllegalArgumentException("Error initializing CharArrayWrapper");
			e2.initCause(e);
			throw e2;
		}
	}
	
	private InitializationHelper initializationHelper =
		new InitializationHelper(this) {
			public void initialize() throws DTFJException {
				// The whole array is copied into data in one call.
				int size = theJavaObject.getArraySize();
				data = new char[size];
				theJavaObject.arraycopy(0, data, 0, size);
			}

	};
	
	private char[] data = null;
	
	public char[] getData() throws DTFJException {
		initializationHelper.checkInitialization();
		return data;
	}
	
	public String showStringValue(int maxSize) throws DTFJException {
		// The length is read from the image object, so this works whether or not getData has run.
		int size = theJavaObject.getArraySize();
		boolean truncated = false;
		if (size > maxSize) {
			size = maxSize;
			truncated = true;
		}
		StringBuffer buf = new StringBuffer(size + 16); // the extra is for the quotes, the suffix and possibly "..."
		buf.append("\"");
		// Before getData has run, only the first size characters are copied, and output stops
		// after the first NUL, which is still appended. For example, a, b, NUL, c gives "ab" plus
		// NUL. After getData, all size characters are appended, NULs included.
		if (data == null) {
			// Stop copying after the first null character
			char[] array = new char[size];
			theJavaObject.arraycopy(0, array, 0, size);
			for(int i = 0; i<size; i++) {
				buf.append(array[i]);
				if ((int)array[i] == 0) {
					break;
				}
			}
		} else {
			buf.append(data, 0, size);
		}
		buf.append("\"");
		// For example, a 20-character array with maxSize 5 gives a quote, five characters, a
		// quote, "..." and "([C)".
		if (truncated) {
			buf.append("...");
		}
		buf.append("([C)");
		return buf.toString();
	}

}
