package com.ibm.dtfj.analyzer.util.filter;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.java.JavaObject;

/**
 * Use the object size to reject objects
 */
public class SizeFilter extends BaseFilter {
	/** Low end of range to match */
	private long low;
	/** High end of range to match */
	private long high;
	
	/**
	 * Constructor
	 * @param low size, inclusive
	 * @param high size, inclusive
	 */
	public SizeFilter(long low, long high) {
		// Unlike AddressFilter, there is no check on sign or ordering; if low is greater than
		// high, nothing matches.
		this.low = low;
		this.high = high;
	}
	
	/**
	 * Inclusive: with low 16 and high 64, sizes 16 and 64 both match and 65 does not. An
	 * unreadable size counts as no match.
	 */
	protected boolean matched(JavaObject obj) {
		try {
			long s = obj.getSize();
			boolean ret = low <= s && s <= high;
			return ret;
		} catch (CorruptDataException e) {
			// If we can't tell then it does not match
			return false;
		}
	}
}
