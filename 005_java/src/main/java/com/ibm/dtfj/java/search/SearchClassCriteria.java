package com.ibm.dtfj.java.search;

public interface SearchClassCriteria extends SearchCriteria
{
	/**
	 * Negative sentinel for getMax meaning no limit on matching candidates.
	 */
	public static final int UNLIMITED = -1;
	
	String getName();
	
	/**
	 * @return maximum matching candidates to return, or {@link #UNLIMITED}
	 */
	public int getMax();
}
