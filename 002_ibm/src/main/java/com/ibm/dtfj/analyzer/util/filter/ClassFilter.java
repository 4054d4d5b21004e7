package com.ibm.dtfj.analyzer.util.filter;

import com.ibm.dtfj.analyzer.internal.ClassNameHelper;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaObject;

/**
 * Reject objects using the class name and optionally all superclasses.
 */
public class ClassFilter extends BaseFilter {
	/** Inclusive prefix match class name. */
	private String accept;
	/** Wild card string suffix match. False => full name match */
	private boolean wild;
	/** If true then we match if a superclass matches */
	private boolean supercls;
	
	/**
	 * Constructor
	 * @param cls class name with '.' or '/' delimiters and optional trailing *
	 *        If class name ends in * then accept all classes with that prefix name.
	 */
	public ClassFilter(String cls) {
		// Canonical names use '.', so a '/' form such as "java/util/List" is stored as
		// "java.util.List". A null name is kept as null and then never matches.
		cls = cls == null ? null : cls.replace("/", ".");

		if(cls != null && cls.length() > 0 && cls.charAt(cls.length()-1) == '*') {
			wild = true;
			accept = cls.substring(0, cls.length()-1);
		} else {
			accept = cls;
		}
	}
	/**
	 * Constructor
	 * @param cls class name with '.' or '/' delimiters and optional trailing *
	 *        If class name ends in * then accept all classes with that prefix name.
	 * @param supercls if true then all super classes of object are checked
	 */
	public ClassFilter(String cls, boolean supercls) {
		this(cls);
		this.supercls = supercls;
	}
	
	protected boolean matched(JavaObject obj) {
		// Canonical name uses '.' separator
		try {
			// Starts at the object's own class; the loop ends at the first class with no
			// superclass, or after one pass when supercls is false.
			JavaClass c = obj.getJavaClass();
			while(c != null) {
				String name = ClassNameHelper.makeCanonicalName(c.getName());
				// A class whose canonical name is null is skipped, but its superclasses are still
				// checked.
				if(name != null) {
					if(wild) {
						if(name.startsWith(accept)) {
							return true;
						}
					} else {
						if(name.equals(accept)) {
							return true;
						}
					}
				}
				// Without supercls, a match on a superclass is never looked at, even when the
				// object's own name does not match.
				if(supercls) {
					c = c.getSuperclass();
				} else {
					c = null;
				}
			}
		} catch (CorruptDataException e) {
			// If we can't tell then it does not match
			return false;
		}
		
		return false;
	}
}
