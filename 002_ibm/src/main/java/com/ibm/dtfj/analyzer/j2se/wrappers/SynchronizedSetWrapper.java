package com.ibm.dtfj.analyzer.j2se.wrappers;

import com.ibm.dtfj.analyzer.ext.IAnalyzerBase;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.helpers.base.CollectionWrapperBase;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.util.AnalyzerException;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;
import com.ibm.dtfj.analyzer.util.InitializationHelper;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaObject;

import java.util.Collection;
import java.util.Iterator;

/**
 *  SynchronizedSet wrapper class
 */
public class SynchronizedSetWrapper extends CollectionWrapperBase {
	/**
	 * Obtain an instance of this wrapper class.  
	 * @param context The current context.
	 * @param parent The class instance to wrap.
	 * @return A SynchronizedSetWrapper that is initialized to wrap the given class instance.
	 */
	public static SynchronizedSetWrapper getInstance(IAnalyzerContext context, JavaObject parent) {
		return (SynchronizedSetWrapper)getInstance(context, SynchronizedSetWrapper.class.getName(), parent);
	}

	/**
	 * Constructor.  Do not call directly; getInstance() should be used instead.
	 * @see #getInstance
	 */
	public SynchronizedSetWrapper() {
		super();
	}

	/**
	 * Binds this wrapper to one java/util/Collections$SynchronizedSet; the assert forbids
	 * rebinding, and a wrong type raises IllegalArgumentException.
	 */
	public void setParent(Object parent) {
		assert theJavaObject==null;
		super.setParent(parent);
		theJavaObject = (JavaObject)parent;
		if (!this.isInstanceOf("java/util/Collections$SynchronizedSet")) {
			throw new IllegalArgumentException("Attempting to initialize a SynchronizedSetWrapper with an object of the wrong type: "+IdentityStringHelper.buildIdentString(parent));
		}
	}

	/**
	 * Delay initialization until we need it
	 */
	private InitializationHelper initializationHelper = new InitializationHelper(this) {
		// Runs on the first checkInitialization() call. Only a HashSet in field "c" is supported;
		// any other type raises AnalyzerException naming its type signature.
		public void initialize() throws DTFJException {
			ObjectWrapper ojo = ObjectWrapper.getInstance(getContext(), theJavaObject);

			//Stash the underlying HashSet
			ObjectWrapper w = ojo.getValueAtPath("c");
			
			if (w.isInstanceOf("java/util/HashSet")) {
				underlyingSetAsAnalyzer = HashSetWrapper.getInstance(getContext(), w.getJavaObjectValue());
				// The same HashSetWrapper object serves as both the analyzer view and the
				// Collection view.
				underlyingSetAsCollection = (Collection) underlyingSetAsAnalyzer;
			} else {
				throw new AnalyzerException("SynchronizedSetWrapper does not know how to handle underlying object of type {0}", new Object[] { w.getTypeSignature() });
			}
		}
	};

	// This should get set in the initializationHelper
	Collection underlyingSetAsCollection;
	/**
	 * Both fields stay null until initialization succeeds.
	 */
	IAnalyzerBase underlyingSetAsAnalyzer;
	
	/**
	 * Forces initialization, so a failure surfaces here as DTFJException.
	 */
	public IAnalyzerBase getUnderlyingSet() throws DTFJException {
		initializationHelper.checkInitialization();
		return underlyingSetAsAnalyzer;
	}
	

	/**
	 * Collection.iterator() cannot throw DTFJException, so an initialization failure is rethrown
	 * as IllegalStateException with the original as its cause.
	 */
	public Iterator iterator() {
		try { initializationHelper.checkInitialization(); }
		catch(DTFJException e) { 
			IllegalStateException e2 = new IllegalStateException("Error during SynchronizedSetWrapper initialization");
			e2.initCause(e);
			throw e2;
		}
		return underlyingSetAsCollection.iterator();
	}

	/**
	 * Converts initialization failures the same way as iterator().
	 */
	public int size() {
		try { initializationHelper.checkInitialization(); }
		catch(DTFJException e) { 
			IllegalStateException e2 = new IllegalStateException("Error during SynchronizedSetWrapper initialization");
			e2.initCause(e);
			throw e2;
		}
		return underlyingSetAsCollection.size();
	}

	private JavaObject theJavaObject;
}
