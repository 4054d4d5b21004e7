/*
 * Picks a concrete map wrapper for a heap object by looking up its class, then each superclass, in
 * a fixed name table, and forwards produceReport and entrySet to the chosen wrapper. The table is
 * built once in the static block. delegate is set only by a successful setParent, which must come
 * before either forwarding call.
 */
package com.ibm.dtfj.analyzer.j2se.wrappers;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.helpers.OneJavaClass;
import com.ibm.dtfj.analyzer.helpers.base.MapWrapperBase;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AutoMapWrapper extends MapWrapperBase {
	
	static final Map<String, String> WRAPPER_MAP = new HashMap<String, String>();
	public static AutoMapWrapper getInstance(IAnalyzerContext context, JavaObject parent) {
		return((AutoMapWrapper)MapWrapperBase.getInstance(context, AutoMapWrapper.class.getName(), parent));
	}	
	
	private MapWrapperBase delegate = null;
	
	public void setParent(Object parent) {
		assert(delegate==null);
		super.setParent(parent);
		
		try {
			JavaClass cls = ((JavaObject)parent).getJavaClass();
			// The walk starts at the object's own class, so a more specific entry beats an
			// inherited one: java/util/Properties extends Hashtable but maps to PropertiesWrapper,
			// while a java/util/LinkedHashMap has no entry and falls through to HashMapWrapper.
			while (cls!=null) {
				String wrapperName = WRAPPER_MAP.get(OneJavaClass.makeCanonicalName(cls.getName()));
				if (wrapperName!=null) {
					delegate = (MapWrapperBase)MapWrapperBase.getInstance(getContext(), wrapperName, parent);
					return;
				}
				cls = cls.getSuperclass();
			}
		} catch (CorruptDataException e) {
			// A corrupt class record is rethrown unchecked, keeping the original as its cause,
			// because setParent declares no checked exceptions.
			IllegalStateException e2 = new IllegalStateException("Error during AutoObjectWrapper initialization");
			e2.initCause(e);
			throw(e2);
		}
		// No class in the chain matched, so the object cannot be wrapped.
		throw(new IllegalArgumentException("Attempting to initialize an AutoObjectWrapper"
				+" with an unknown object type: "+IdentityStringHelper.buildIdentString(parent)));
	}	
	
	static {
		// Special map classes and wrappers
		WRAPPER_MAP.put(OneJavaClass.makeCanonicalName("java/util/concurrent/ConcurrentHashMap"), ConcurrentHashMapWrapper.class.getName());
		WRAPPER_MAP.put(OneJavaClass.makeCanonicalName("java/util/HashMap"), HashMapWrapper.class.getName());
		WRAPPER_MAP.put(OneJavaClass.makeCanonicalName("java/util/Hashtable"), HashtableWrapper.class.getName());
		WRAPPER_MAP.put(OneJavaClass.makeCanonicalName("java/util/Properties"), PropertiesWrapper.class.getName());
		WRAPPER_MAP.put(OneJavaClass.makeCanonicalName("java/util/Collections$SynchronizedMap"), SynchronizedMapWrapper.class.getName());
		WRAPPER_MAP.put(OneJavaClass.makeCanonicalName("java/lang/ThreadLocal"), ThreadLocalWrapper.class.getName());
		WRAPPER_MAP.put(OneJavaClass.makeCanonicalName("java/util/TreeMap"), TreeMapWrapper.class.getName());
	}
	
	
	//////////////////////////////////////////////////////////////////////////////////
	//
	// MapWrapperBase methods
	//
	//////////////////////////////////////////////////////////////////////////////////

	public IAnalysisReport produceReport() {
		return(delegate.produceReport());
	}
	
	public Set entrySet() {
		return(delegate.entrySet());
	}
	
}
