package com.ibm.dtfj.java.search;

/**
 * An interface to capture all information that determines the search operation.
 */
public interface SearchCriteria
{
	/**
	 * Varargs: each implementation defines the count, order and types of values.
	 */
	void initialise(Object... criteria);
	
}
