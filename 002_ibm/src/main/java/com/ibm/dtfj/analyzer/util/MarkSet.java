package com.ibm.dtfj.analyzer.util;

/**
  * This is a set implementation optimised for growing dynamically. 
  * It can also be initialised with an indication of how far it is
  * expected to grow.
  * 
  * The set stores 32 flags per integer. It holds an array of 
  * integer arrays so it is possible to initialise and expand it
  * gradually.
  * 
  */
public class MarkSet {
	
	// Hold array of arrays of integers
	private Object top [];			

	// Length of top array
	public static final int DEFAULT_TOP = 10000; 
	
	// Length of arrays contained by top
	public static final int DEFAULT_PAGE = 4096; 
	
	// Maximum number allowable
	public static final int DEFAULT_MAX = DEFAULT_TOP; 
	
	/**
	 * Words held per page. A bit for id sits in word id / 32, and that word sits in page word /
	 * pageSize. For id 200000, that is word 6250, page 1, slot 2154, bit 0.
	 */
	private int pageSize;

	/**
	 * A value of zero or less turns off the range check in setMark, clearMark and isMarked. The
	 * no-argument constructor uses 10000.
	 */
	private long maxID;

	/**
	 * Construct initial empty MarkSet, with the default maximum number
	 */
	public MarkSet() {
		this(DEFAULT_MAX);
	}
	
	/** 
	 * Construct initial empty MarkSet, specifying maximum number
	 * @param maxID
	 */
	public MarkSet(long maxID) {
		this.top = new Object[DEFAULT_TOP];
		this.pageSize = DEFAULT_PAGE;
		this.maxID = maxID;
	}
	
	/**
	 * Construct as deep clone of given MarkSet
	 * @param copy
	 */
	public MarkSet(MarkSet copy) {
		this.top = new Object[copy.top.length];
		this.pageSize = copy.pageSize;
		this.maxID = copy.maxID;
		for (int i = 0; i < this.top.length; i++) {
			if (copy.top[i] == null) {
				continue;
			}
			// Each page is copied into a new array, so marks changed on one set do not show in the
			// other.
			int [] bits = new int [this.pageSize];
			this.top[i] = bits;
			int [] obits = (int [])copy.top[i];
			for (int j = 0; j < this.pageSize; j++) {
				bits[j] = obits[j];
			}
		}
	}
	
	public long getMaxID()
	{
		return this.maxID;
	}
	
	/**
	 * Pages are allocated on first write. An index past the top array grows it to twice the page
	 * number, keeping existing pages.
	 */
	private int [] getVector(int indx) {
		int topIndx = indx / this.pageSize;
		if (topIndx >= this.top.length) {
			Object [] temp = new Object[topIndx * 2];
			System.arraycopy(this.top, 0, temp, 0, this.top.length);
			this.top = temp;
		}
		if (this.top[topIndx] == null) {
			this.top[topIndx] = new int [this.pageSize];
		}
		return (int [])this.top[topIndx];
	}
	
	public void setMark(long id) {
		if (id < 0) {
			throw new RuntimeException("negative ID not allowed");
		}
		if (this.maxID > 0 && id > this.maxID) {
			throw new RuntimeException("ID out of range");
		}
		// id / 32 must fit in an int, or the cast truncates it.
		int indx = (int)(id / 32);
		int ofs = (int)(id % 32);
		int [] bitset = getVector(indx);
		int pageIndx = indx % this.pageSize;
		int mask = 1 << ofs;
		bitset[pageIndx] |= mask;
	}
	
	public void clearMark(long id) {
		if (id < 0) {
			throw new RuntimeException("negative ID not allowed");
		}
		if (this.maxID > 0 && id > this.maxID) {
			throw new RuntimeException("ID out of range");
		}
		int indx = (int)(id / 32);
		int ofs = (int)(id % 32);
		int [] bitset = getVector(indx);
		int pageIndx = indx % this.pageSize;
		int mask = 1 << ofs;
		bitset[pageIndx] &= ~mask;
	}
		
	/**
	 * Never allocates: a missing page or an index past the top array reads as unmarked.
	 */
	public boolean isMarked(long id) {
		if (id < 0) {
			throw new RuntimeException("negative ID not allowed");
		}
		if (this.maxID > 0 && id > this.maxID) {
			throw new RuntimeException("ID out of range");
		}
		int indx = (int)(id / 32);
		int ofs = (int)(id % 32);
		int topIndx = indx / this.pageSize;
		if (topIndx >= this.top.length) {
			return false;
		}
		int mask = 1 << ofs;
		int [] bitset = (int [])this.top[topIndx];
		if (bitset == null) {
			return false;
		}
		int pageIndx = indx % this.pageSize;
		return (bitset[pageIndx] & mask) != 0;	
	}
	
	/**
	 * Drops every page but keeps the current length of the top array.
	 */
	public void clear() {
		for (int i = 0; i < this.top.length; i++) {
			this.top[i] = null;
		}
	}

	public long countMarks() {
		int count = 0;
		for (int i = 0; i < this.top.length; i++) {
			if (this.top[i] == null) {
				continue;
			}
			int [] bitset = (int [])this.top[i];
			for (int j = 0; j < bitset.length; j++) {
				int value = bitset[j];
				// Count set bits by shifting each one into the sign position
				while (value != 0) {
					// Each shift moves the next bit into the sign position, so every set bit is
					// counted once. For 0x80000001 this counts 2.
					if (value < 0) {
						count++;
					}
					value = value << 1;
				}
			}	
		}
		return count;
	}
	
	/**
	 * Number of words up to the end of the highest allocated page, or 0 when no page exists. If
	 * the highest page is 2, this gives 3 * 4096 = 12288.
	 */
	private int getMaxIndex() {
		int i;
		for (i = this.top.length - 1; i >= 0 && this.top[i] == null; i--){}
		if (i < 0) {
			return 0;
		}
		return (i + 1) * this.pageSize;
	}
	
	private int getWordAt(int indx) {
		int topIndx = indx / this.pageSize;
		if (topIndx >= this.top.length) {
			return 0;
		}
		int [] bitset = (int [])this.top[topIndx];
		if (bitset == null) {
			return 0;
		}
		int pageIndx = indx % this.pageSize;
		return bitset[pageIndx];
	}

	private void setWordTo(int indx, int val) {
		int topIndx = indx / this.pageSize;
		if (topIndx >= this.top.length) {
			getVector(indx);
		}
		int [] bitset = (int [])this.top[topIndx];
		if (bitset == null) {
			bitset = new int [this.pageSize];
			this.top[topIndx] = bitset;
		}
		int pageIndx = indx % this.pageSize;
		bitset[pageIndx] = val;
	}
	
	private MarkSet buildResult(MarkSet other) {
		long max1 = getMaxID();
		long max2 = other.getMaxID();
		if (max1 == 0 || max2 == 0) {
			long unbounded = 0;
			return new MarkSet(unbounded);
		}
		// The result is bounded by the larger of the two maxID values.
		long max = Math.max(max1, max2);
		return new MarkSet(max);
	}
	
	/**
	 * Return new MarkSet obtained from ANDing current set with other set
	 * @param other
	 * @return new result
	 */
	
	public MarkSet and(MarkSet other) {
		MarkSet newSet = buildResult(other);
		computeAnd(other, newSet);
		return newSet;
	}
	
	/**
	 * Compute AND but place result in newSet rather than creating one
	 * 
	 * @param other
	 * @param newSet
	 */
	
	protected void computeAnd(MarkSet other, MarkSet newSet) {
		// Beyond the shorter extent one side is all zero, so AND needs no more words. Zero words
		// are skipped, so the result only allocates pages where bits are set.
		for (int i = 0; i < Math.min(getMaxIndex(), other.getMaxIndex()); i++) {
			int w1 = getWordAt(i);
			int w2 = other.getWordAt(i);
			int val = w1 & w2;
			if (val != 0) {
				newSet.setWordTo(i, val);
			}
		}
	}
	
	/**
	 * Return new MarkSet obtained from ORing current set with another
	 * 
	 * @param other
	 * @return new MarkSet
	 */

	public MarkSet or(MarkSet other) {
		MarkSet newSet = buildResult(other);
		computeOr(other, newSet);
		return newSet;
	}
	
	/**
	 * Compute OR but place result in newSet rather than creating one
	 * 
	 * @param other
	 * @param newSet
	 */
	
	protected void computeOr(MarkSet other, MarkSet newSet) {
		for (int i = 0; i < Math.max(getMaxIndex(), other.getMaxIndex()); i++) {
			int w1 = getWordAt(i);
			int w2 = other.getWordAt(i);
			int val = w1 | w2;
			if (val != 0) {
				newSet.setWordTo(i, val);
			}
		}
	}
	
	/**
	 * Return new MarkSet obtained from Xoring current set with another
	 * 
	 * @param other
	 * @return new MarkSet
	 */

	public MarkSet xor(MarkSet other) {
		MarkSet newSet = buildResult(other);
		computeXor(other, newSet);
		return newSet;
	}
	
	/**
	 * Compute XOR but place result in newSet rather than creating one
	 * 
	 * @param other
	 * @param newSet
	 */
	
	protected void computeXor(MarkSet other, MarkSet newSet) {
		int max = Math.max(getMaxIndex(), other.getMaxIndex());
		for (int i = 0; i < max; i++) {
			int w1 = getWordAt(i);
			int w2 = other.getWordAt(i);
			int val = w1 ^ w2;
			if (val != 0) {
				newSet.setWordTo(i, val);
			}
		}
	}	
}
