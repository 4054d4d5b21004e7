/*
 * Wraps one object-size record as a root entry that is ordered by the record's size and can be
 * chained into a singly linked list through next. The constructor refuses a null record, so
 * getSize, addToReport and toString can rely on obj. Subclasses override addToReport and toString
 * to describe where the root came from.
 */
package com.ibm.dtfj.analyzer.internal;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.internal.interfaces.IObjectSize;
import com.ibm.dtfj.image.CorruptDataException;

public class RootBase implements Comparable {
	protected IObjectSize obj;
	
	private RootBase next;   /* link to next*/
	
	public RootBase(IObjectSize obj) {
		this.obj = obj;
		if (obj==null) {
			throw new RuntimeException("Null object to RootBase");
		}
		
	}

	public void setNext(RootBase next) {
		this.next = next;
	}
	public RootBase getNext() {
		return next;
	}
	
	/**
	 * Size of the root base
	 */
	public long getSize() {
		return obj.getSize();
	}

	public IObjectSize getObject() {
		return obj;
	}
	
	/**
	 * Comparisons are based on size.
	 */
	public int compareTo(Object oth) {
		// Orders by ascending size: a smaller root sorts first, equal sizes give 0, and anything
		// that is not a RootBase throws.
		if (oth instanceof RootBase) {
			RootBase other = (RootBase)oth;
			if (other.getSize() > getSize()) return -1;
			if (other.getSize() == getSize()) return 0;
			return 1;
		} else {
			throw new RuntimeException("Not comparable");
		}
	}

	public void addToReport(IAnalysisReport report) throws CorruptDataException {
		String oname = null;
		oname = obj.toString();
		report.printField("Base root "+ obj.toString() + " size ", getSize());
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return "" + obj.getSize();
	}
}
