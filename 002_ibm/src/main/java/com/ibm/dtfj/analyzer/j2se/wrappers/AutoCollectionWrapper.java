/*
 * Picks a concrete collection wrapper for a heap object by looking up the object's own class, then
 * each superclass in turn, in a fixed name table. It then forwards report, iteration and size
 * calls to that wrapper. The table is filled once in the static block. setParent must succeed
 * before any forwarding method is used, since delegate is assigned only there.
 */
package com.ibm.dtfj.analyzer.j2se.wrappers;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.helpers.OneJavaClass;
import com.ibm.dtfj.analyzer.helpers.base.CollectionWrapperBase;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AutoCollectionWrapper extends CollectionWrapperBase {
	
	/**
	 * Keys are canonical class names from OneJavaClass.makeCanonicalName; values are the class
	 * names handed to CollectionWrapperBase.getInstance.
	 */
	static final Map<String, String> WRAPPER_MAP = new HashMap<String, String>();
	public static AutoCollectionWrapper getInstance(IAnalyzerContext context, JavaObject parent) {
		return((AutoCollectionWrapper)CollectionWrapperBase.getInstance(context, AutoCollectionWrapper.class.getName(), parent));
	}	
	
	private CollectionWrapperBase delegate = null;
	
	public void setParent(Object parent) {
		assert(delegate==null);
		super.setParent(parent);
		
		try {
			JavaClass cls = ((JavaObject)parent).getJavaClass();
			// The first match wins, searching the object's own class before its superclasses; e.g.
			// a java/util/LinkedHashSet has no entry of its own but extends HashSet, so it gets a
			// HashSetWrapper.
			while (cls!=null) {
				String wrapperName = WRAPPER_MAP.get(OneJavaClass.makeCanonicalName(cls.getName()));
				if (wrapperName!=null) {
					delegate = (CollectionWrapperBase)CollectionWrapperBase.getInstance(getContext(), wrapperName, parent);
					return;
				}
				cls = cls.getSuperclass();
			}
		} catch (CorruptDataException e) {
			// setParent declares no checked exceptions, so a corrupt class record surfaces as an
			// unchecked exception with the original as its cause.
			IllegalStateException e2 = new IllegalStateException("Error during AutoObjectWrapper initialization");
			e2.initCause(e);
			throw(e2);
		}
		// Reached only when no class up to the root of the chain has a table entry.
		throw(new IllegalArgumentException("Attempting to initialize an AutoObjectWrapper"
				+" with an unknown object type: "+IdentityStringHelper.buildIdentString(parent)));
	}	
	
	static {
		// Special collection classes and wrappers
		WRAPPER_MAP.put(OneJavaClass.makeCanonicalName("java/util/ArrayList"), ArrayListWrapper.class.getName());
		WRAPPER_MAP.put(OneJavaClass.makeCanonicalName("java/util/concurrent/ConcurrentLinkedQueue"), ConcurrentLinkedQueueWrapper.class.getName());
		WRAPPER_MAP.put(OneJavaClass.makeCanonicalName("java/util/HashSet"), HashSetWrapper.class.getName());
		WRAPPER_MAP.put(OneJavaClass.makeCanonicalName("java/util/LinkedList"), LinkedListWrapper.class.getName());
		WRAPPER_MAP.put(OneJavaClass.makeCanonicalName("java/util/Collections$SynchronizedSet"), SynchronizedSetWrapper.class.getName());
		WRAPPER_MAP.put(OneJavaClass.makeCanonicalName("java/util/TreeSet"), TreeSetWrapper.class.getName());
		WRAPPER_MAP.put(OneJavaClass.makeCanonicalName("java/util/Vector"), VectorWrapper.class.getName());
	}
	
	
	//////////////////////////////////////////////////////////////////////////////////
	//
	// CollectionWrapperBase methods
	//
	//////////////////////////////////////////////////////////////////////////////////

	public IAnalysisReport produceReport() {
		return(delegate.produceReport());
	}
	
	public Iterator iterator() {
		return(delegate.iterator());
	}
	
	public int size() {
		return(delegate.size());
	}

}
