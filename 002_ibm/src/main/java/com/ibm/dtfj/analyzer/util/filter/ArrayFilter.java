package com.ibm.dtfj.analyzer.util.filter;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.java.JavaObject;

/**
 * Accept or reject objects depending on whether they are arrays
 */
public class ArrayFilter extends BaseFilter {
	/**
	 * An object whose array status cannot be read from the dump counts as no match.
	 */
	protected boolean matched(JavaObject obj) {
		try {
			return obj.isArray();
		} catch (CorruptDataException e) {
			// If we can't tell then it does not match
			return false;
		}
	}
}
