/*
 * Marks object addresses by dividing each by a grain, so one bit of the underlying MarkSet covers
 * one grain-sized slot. Set operations need matching grains and return ObjectMarkSet results.
 */
package com.ibm.dtfj.analyzer.util;

import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.java.JavaObject;

public class ObjectMarkSet extends MarkSet {

	private int grain;
	
	public ObjectMarkSet(int grain, long maxID) {
		// The bound is kept in slot units: grain 8 and maxID 800 give 100, and 0 stays 0, which
		// leaves the set unbounded.
		super(maxID / grain);
		this.grain = grain;
	}
	
	public ObjectMarkSet(ObjectMarkSet copy) {
		super(copy);
		this.grain = copy.grain;
	}
	
	public void setMark(JavaObject obj) {
		ImagePointer id = obj.getID();
		if (id != null) {
			// Objects whose getID is null are skipped, and isMarked reports false for them.
			setMark(id.getAddress());
		}
	}
	
	public void setMark(long id) {
		if (id < 0) {
			throw new RuntimeException("negative ID not allowed");
		}
		// For example, address 24 with grain 8 sets bit 3.
		super.setMark(id / this.grain);
	}

	public void clearMark(JavaObject obj) {
		ImagePointer id = obj.getID();
		if (id != null) {
			clearMark(id.getAddress());
		}
	}

	public void clearMark(long id) {
		if (id < 0) {
			throw new RuntimeException("negative ID not allowed");
		}
		super.clearMark(id / this.grain);
	}

	public boolean isMarked(JavaObject obj) {
		ImagePointer id = obj.getID();
		if (id != null) {
			return isMarked(id.getAddress());
		}
		return false;
	}

	public boolean isMarked(long id) {
		if (id < 0) {
			throw new RuntimeException("negative ID not allowed");
		}
		return super.isMarked(id / this.grain);
	}
	
	public ObjectMarkSet and(ObjectMarkSet other) {
		ObjectMarkSet newSet = buildResult(other);
		computeAnd(other, newSet);
		return newSet;
	}
	
	public ObjectMarkSet or(ObjectMarkSet other) {
		ObjectMarkSet newSet = buildResult(other);
		computeOr(other, newSet);
		return newSet;
	}
	
	public ObjectMarkSet xor(ObjectMarkSet other) {
		ObjectMarkSet newSet = buildResult(other);
		computeXor(other, newSet);
		return newSet;
	}
	
	private ObjectMarkSet buildResult(ObjectMarkSet other) {
		int grain1 = this.grain;
		int grain2 = other.grain;
		if (grain1 != grain2) {
			throw new IllegalArgumentException("Incompatible grains " + grain1 + " " + grain2);
		}
		long max1 = getMaxID();
		long max2 = other.getMaxID();
		if (max1 == 0 || max2 == 0) {
			long unbounded = 0;
			return new ObjectMarkSet(grain1, unbounded);
		}
		long max = Math.max(max1, max2);
		// getMaxID is in slot units, so it is scaled back by the grain before the constructor
		// divides again: max 100 with grain 8 passes 800.
		return new ObjectMarkSet(grain1, max * this.grain);
	}
	
}
