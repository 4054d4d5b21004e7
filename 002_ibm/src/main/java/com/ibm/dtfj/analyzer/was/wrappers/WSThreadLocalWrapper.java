/*
 * Reads the per-thread value of a WSThreadLocal object. Pool worker threads (ThreadPool$Worker)
 * keep their values in a wsThreadLocals array, so this class reads that array at the wrapper's
 * index. Any other thread goes to ThreadLocalWrapper's lookup. The index is loaded lazily through
 * an InitializationHelper on the first lookup.
 */
package com.ibm.dtfj.analyzer.was.wrappers;

import com.ibm.dtfj.analyzer.helpers.objectwrapper.ArrayWrapper;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.j2se.wrappers.ThreadLocalWrapper;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;
import com.ibm.dtfj.analyzer.util.InitializationHelper;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaObject;

public class WSThreadLocalWrapper extends ThreadLocalWrapper {
	
	
	public void setParent(Object parent) {
		super.setParent(parent);
		// Rejecting other types up front means the later read of the "index" field can rely on
		// that field existing.
		if (!isInstanceOf("com/ibm/ws/util/WSThreadLocal")) {
			throw new IllegalArgumentException("WSThreadLocalWrapper.Attempting_to_initialize_a_WSThreadLocalWrapper_with_an_object_of_the_wrong_type_" + //$NON-NLS-1$
					IdentityStringHelper.buildIdentString(parent));
		}
	}
	
	// Helper to enable lazy load of extra required fields
	private InitializationHelper initializationHelper = new InitializationHelper(this) {
		public void initialize() throws DTFJException {
			// Copies the wrapped object's own index field.
			index = getValueAtPath("index").getIntegerValue(); //$NON-NLS-1$
		}
	};
	
	/**
	 * Only meaningful after checkInitialization. Before that it keeps Java's default of 0.
	 */
	private int index;

	public ObjectWrapper getValueForThread(JavaObject threadObject) throws DTFJException {
		// Must come before any use of index, or slot 0 would be read by mistake.
		initializationHelper.checkInitialization();
		ObjectWrapper tow = ObjectWrapper.getInstance(getContext(),threadObject);
		
		// WAS pool worker threads keep their thread-local values in an array indexed by the WSThreadLocal
		if (tow.isInstanceOf("com/ibm/ws/util/ThreadPool$Worker")) { //$NON-NLS-1$
			ArrayWrapper wsThreadLocals = (ArrayWrapper) tow.getValueAtPath("wsThreadLocals",ArrayWrapper.class.getName()); //$NON-NLS-1$
			ObjectWrapper val = null;
			// An out-of-range index gives null rather than an exception. For example, index 7
			// against a 5-element array, or any negative index.
			if (index >= 0 && index < wsThreadLocals.size()) {
				val = wsThreadLocals.getData()[index];
			}
			// An empty slot also yields null. Workers never fall back to the superclass lookup.
			if (val != null) {
				return val;
			} else {
				return null;
			}
		} else {
			return super.getValueForThread(threadObject);
		}
	}
	
}
