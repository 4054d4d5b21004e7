package com.ibm.dtfj.analyzer.helpers.objectwrapper;

import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.util.AddressFormatter;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaObject;

import java.text.MessageFormat;

/**
 * An ObjectWrapper that looks up an object by its address.
 * <P>This is an initiator of the object wrapper pattern, using a DTFJ image pointer as its parent.
 * </P>
 */
public class LookupObjectByAddress extends ObjectWrapper {
	
	/**
	 * @param context		the context in which the analyzer bean is to be created
	 * @param ptr			the address of the object or class to look up
	 * @return the analyzer
	 */
	public static LookupObjectByAddress getInstance(IAnalyzerContext context, ImagePointer ptr) {
		return (LookupObjectByAddress) getInstance(context, LookupObjectByAddress.class.getName(), ptr);
	}

	/**
	 * The lookup order is class object ID, then class ID, then heap object. So an address matching
	 * a class always wraps the class. An unknown address, or a DTFJ failure wrapped as its cause,
	 * surfaces as IllegalArgumentException.
	 */
	public void setParent(Object parent) {
		ImagePointer ptr = (ImagePointer) parent;
		try {
			ClassFinder classFinder = ClassFinder.getInstance(getContext(), getContext().getCurrentJavaRuntime());
			JavaClass cls = classFinder.findClassByObjectID(ptr);
			if (cls != null) {
				super.setParent(cls);
				return;
			}
			cls = classFinder.findClassByClassID(ptr);
			if (cls != null) {
				super.setParent(cls);
				return;
			}
			ObjectFinder objectFinder = ObjectFinder.getInstance(getContext(), getContext().getCurrentJavaRuntime());
			JavaObject obj = objectFinder.findObjectByObjectID(ptr);
			if (obj == null) {
				throw new IllegalArgumentException(MessageFormat.format("Address {0} does not match any known object or class", new Object[] { AddressFormatter.toHexString(ptr.getAddress()) } ));
			}
			super.setParent(obj);
		} catch (DTFJException e) {
			IllegalArgumentException e2 = new IllegalArgumentException("Error initializing LookupObjectByAddress analyzer");
			e2.initCause(e);
			throw e2;
		}
	}
}
