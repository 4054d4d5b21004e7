package com.ibm.dtfj.analyzer.helpers.objectwrapper;

import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;

/**
 * An object wrapper to find all class loaders with the specified class definition.
 * <P>This is an initiator of the object wrapper pattern, using a class name string as its parent.
 * </P>
 */
public class ListClassDefinitions extends ObjectWrapperCollection {
	
	/**
	 * @param context		the context in which the analyzer bean is to be created
	 * @param className		the name of the class, e.g. "java.lang.String"
	 * @return the analyzer
	 */
	public static ListClassDefinitions getInstance(IAnalyzerContext context, String className) {
		return (ListClassDefinitions) getInstance(context, ListClassDefinitions.class.getName(), className);
	}

	public void setParent(Object parent) {
		String className = (String) parent;
		// The "STATIC:" prefix makes the collection list class definitions rather than instances
		// of the named class.
		super.setParent("STATIC:" + className);
	}
}
