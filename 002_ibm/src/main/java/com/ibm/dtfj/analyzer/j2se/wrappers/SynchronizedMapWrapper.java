package com.ibm.dtfj.analyzer.j2se.wrappers;

import com.ibm.dtfj.analyzer.ext.IAnalyzerBase;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.helpers.base.MapWrapperBase;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.util.AnalyzerException;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;
import com.ibm.dtfj.analyzer.util.InitializationHelper;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaObject;

import java.util.Map;
import java.util.Set;

/**
 * SynchronizedMap wrapper class: wrapper for java.util.Collections$SynchronizedMap
 */
public class SynchronizedMapWrapper extends MapWrapperBase {
	/**
	 * Obtain an instance of this wrapper class.  
	 * @param context The current context.
	 * @param parent The class instance to wrap.
	 * @return A SynchronizedMapWrapper that is initialized to wrap the given class instance.
	 */
	public static SynchronizedMapWrapper getInstance(IAnalyzerContext context, JavaObject parent) {
		return (SynchronizedMapWrapper)getInstance(context, SynchronizedMapWrapper.class.getName(), parent);
	}

	/**
	 * Constructor.  Do not call directly; getInstance() should be used instead.
	 * @see #getInstance
	 */
	public SynchronizedMapWrapper() {
		super();
	}

	/**
	 * Binds this wrapper to one java/util/Collections$SynchronizedMap; the assert forbids
	 * rebinding, and a wrong type raises IllegalArgumentException.
	 */
	public void setParent(Object parent) {
		assert theJavaObject==null;
		super.setParent(parent);
		theJavaObject = (JavaObject)parent;
		if (!this.isInstanceOf("java/util/Collections$SynchronizedMap")) {
			throw new IllegalArgumentException("Attempting to initialize a SynchronizedMapWrapper with an object of the wrong type: "+IdentityStringHelper.buildIdentString(parent));
		}
	}
	
	/**
	 * Delay initialization until we need it
	 */
	private InitializationHelper initializationHelper = new InitializationHelper(this) {
		// Runs on the first checkInitialization() call. Only a HashMap in field "m" is supported;
		// any other type raises AnalyzerException naming its type signature.
		public void initialize() throws DTFJException {
			ObjectWrapper ojo = ObjectWrapper.getInstance(getContext(), theJavaObject);

			//Stash the underlying HashMap
			ObjectWrapper w = ojo.getValueAtPath("m");
			
			if (w.isInstanceOf("java/util/HashMap")) {
				underlyingMapAsAnalyzer = HashMapWrapper.getInstance(getContext(), w.getJavaObjectValue());
				// The same HashMapWrapper object serves as both the analyzer view and the Map
				// view.
				underlyingMap = (Map) underlyingMapAsAnalyzer;
			} else {
				throw new AnalyzerException("SynchronizedMapWrapper does not know how to handle underlying object of type {0}", new Object[] { w.getTypeSignature() });
			}
		}
	};

	// This should get set in the initializationHelper
	Map underlyingMap;
	/**
	 * Both fields stay null until initialization succeeds.
	 */
	IAnalyzerBase underlyingMapAsAnalyzer;
	
	/**
	 * Forces initialization, so a failure surfaces here as DTFJException.
	 */
	public IAnalyzerBase getUnderlyingMap() throws DTFJException {
		initializationHelper.checkInitialization();
		return underlyingMapAsAnalyzer;
	}
	
	/**
	 * @see java.util.Map#entrySet()
	 */
	public Set entrySet() {
		// Map.entrySet() cannot throw DTFJException, so an initialization failure is rethrown as
		// IllegalStateException with the original as its cause.
		try { initializationHelper.checkInitialization(); }
		catch(DTFJException e) { 
			IllegalStateException e2 = new IllegalStateException("Error during SynchronizedMapWrapper initialization");
			e2.initCause(e);
			throw e2;
		}
		return underlyingMap.entrySet();
	}

	private JavaObject theJavaObject;
}
