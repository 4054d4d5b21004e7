package com.ibm.dtfj.analyzer.util;

/**
 * Simple object to cover a count of a certain type of object.
 */
public class CountedName implements Comparable {

	public CountedName(String name) {
		this.name = name;
	}

	public void increment() {
		count++;
	}
	public void addBytes(long b) {
		bytes += b;
	}

	public int getCount() {
		return count;
	}

	public long getBytes() {
		return bytes;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name + count;
	}

	public int compareTo(Object other) {
		if (!(other instanceof CountedName)) return -1;
		CountedName oth = (CountedName) other;
		if (count < oth.count) return -1;
		if (count == oth.count) return name.compareTo(oth.name);
		if (count > oth.count) return 1;		
		//this can never be
		return 0;
	}

	private int count;
	private long bytes;
	private String name;

}
