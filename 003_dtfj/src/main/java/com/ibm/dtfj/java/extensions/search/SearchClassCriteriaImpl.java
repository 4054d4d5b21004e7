package com.ibm.dtfj.java.extensions.search;

import com.ibm.dtfj.java.search.SearchClassCriteria;

/**
 * Native implementation of the search class criteria: the name of a class, as the dump gives
 * it (e.g. java/lang/String), and the most instances of it to collect.
 *
 */
public class SearchClassCriteriaImpl implements SearchClassCriteria {

	/** The class name to match */
	private String name;
	/** The maximum number of instances to collect */
	private int max = UNLIMITED;

	/**
	 * Initialise the criteria
	 * @param criteria the class name, then optionally the maximum number of instances as an
	 *  Integer (no limit when absent)
	 */
	public void initialise(Object... criteria) {
		this.name = (String) criteria[0];
		if (criteria.length > 1) {
			this.max = ((Integer) criteria[1]).intValue();
		}
	}

	public String getName() {
		return this.name;
	}

	public int getMax() {
		return this.max;
	}

	@Override
	public boolean equals(Object o) {
		// A String matches when it is the class name, so a list of criteria can be searched by
		// the name of a class.
		if (o instanceof String) {
			return this.name.equals(o);
		}
		if (o instanceof SearchClassCriteriaImpl) {
			SearchClassCriteriaImpl other = (SearchClassCriteriaImpl) o;
			return this.name.equals(other.name) && this.max == other.max;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return this.name.hashCode();
	}
}
