package com.ibm.dtfj.analyzer.helpers.objectwrapper;

import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;

/**
 * An object wrapper to find all objects of the specified java class name including all subclasses.
 */
public class ListObjectInstancesWithSubClasses extends ObjectWrapperCollection {
	
	/**
	 * @param context		the context in which the analyzer bean is to be created
	 * @param className		the name of the class, e.g. "java.lang.String"
	 * @return the analyzer
	 */
	public static ListObjectInstancesWithSubClasses getInstance(IAnalyzerContext context, String className) {
		return (ListObjectInstancesWithSubClasses) getInstance(context, ListObjectInstancesWithSubClasses.class.getName(), className);
	}

	public void setParent(Object parent) {
		String className = (String) parent;
		// The "SUBCLASSES:" prefix makes the collection also include instances of subclasses of
		// the named class.
		super.setParent("SUBCLASSES:" + className);
	}
}
