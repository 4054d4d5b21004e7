package com.ibm.dtfj.java.search;

/**
 * Represents a search/scan operation result for a space or subspace.
 *
 */
public interface SearchResult 
{	
	
	/**
	 * Get the address as a key to tag the candidate for reporting.
	 * @return the address
	 */
	public long getAddress();
	
	/**
	 * Indicates whether the candidate resource search completed.
	 * @return true if the search completed
	 */
	public boolean isComplete();
	
	/**
	 * The count is used to sub-total for each candidate being searched.
	 * @return the count
	 */
	public int getCount();

}
