package com.ibm.dtfj.analyzer.helpers.objectwrapper;

import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;

/**
 * An object wrapper to find all objects of a particular class.
 * <P>This is an initiator of the object wrapper pattern, using a class name string as its parent.
 * </P>
 */
public class ListObjectInstances extends ObjectWrapperCollection {
	
	/**
	 * @param context		the context in which the analyzer bean is to be created
	 * @param className		the name of the class, e.g. "java.lang.String"
	 * @return the analyzer
	 */
	public static ListObjectInstances getInstance(IAnalyzerContext context, String className) {
		return (ListObjectInstances) getInstance(context, ListObjectInstances.class.getName(), className);
	}

	public void setParent(Object parent) {
		String className = (String) parent;
		// The name is passed without a prefix, so the collection lists instances of exactly this
		// class, not its subclasses.
		super.setParent(className);
	}
}
