package com.ibm.dtfj.analyzer.util.filter;

import com.ibm.dtfj.java.JavaObject;

/**
 * Use the object address to reject objects
 */
public class AddressFilter extends BaseFilter {
	/** Low end address */
	private long low;
	/** High end address */
	private long high;
	
	/**
	 * Constructor
	 * @param low address, inclusive
	 * @param high address, inclusive
	 */
	public AddressFilter(long low, long high) {
		// Fields are set before validation, but a rejected constructor never returns an instance.
		this.low = low;
		this.high = high;
		
		// If low is greater than high, the constructor still succeeds but no address can match.
		if(low < 0) {
			throw new IllegalArgumentException("Negative low address " + Long.toHexString(low));
		}
		if(high < 0) {
			throw new IllegalArgumentException("Negative high address " + Long.toHexString(high));
		}
	}
	
	/**
	 * Inclusive at both ends: with low 0x1000 and high 0x1fff, both 0x1000 and 0x1fff match.
	 */
	protected boolean matched(JavaObject obj) {
		// Any exception while reading the address, including a runtime one, counts as no match.
		try {
			long addr = obj.getID().getAddress();
			boolean ret = low <= addr && addr <= high;
			return ret;
		} catch (Exception e) {
			// If we had an exception then nothing matches
			return false;
		}
	}
}
