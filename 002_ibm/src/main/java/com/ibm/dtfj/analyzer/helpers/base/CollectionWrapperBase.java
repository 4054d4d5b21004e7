/*
 * Presents a wrapped object as a java.util.Collection whose contents come only from the subclass's
 * iterator() and size(). Every other Collection method is forwarded to an inner AbstractCollection
 * that calls back into those two, so membership tests, removal and array conversion all walk the
 * subclass iterator. produceReport writes an identity line with the entry count, then lists each
 * entry through that entry's own printValueAtPath.
 */
package com.ibm.dtfj.analyzer.helpers.base;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

/**
 * Wrapper for collections
 */
public abstract class CollectionWrapperBase extends ObjectWrapper implements Collection {
	/**
	 * Built only from the two abstract methods, so its add throws UnsupportedOperationException
	 * and its remove succeeds only if the subclass iterator supports remove.
	 */
	private class DelegatedCollection extends AbstractCollection {
		public Iterator iterator() {return CollectionWrapperBase.this.iterator();}
		public int size() {return CollectionWrapperBase.this.size();}
	}

	private DelegatedCollection delegatedCollection = new DelegatedCollection();


	public boolean add(Object o) {return delegatedCollection.add(o);}
	public boolean addAll(Collection c) {return delegatedCollection.addAll(c);}
	public void clear() {delegatedCollection.clear();}
	public boolean contains(Object o) {return delegatedCollection.contains(o);}
	public boolean containsAll(Collection c) {return delegatedCollection.containsAll(c);}
	/**
	 * AbstractCollection keeps Object identity equality, so apart from this wrapper the result is
	 * true only for the inner delegate itself; hashCode is likewise the delegate's identity hash.
	 */
	public boolean equals(Object o) {return o == this || delegatedCollection.equals(o);}
	public int hashCode() {return delegatedCollection.hashCode();}
	public boolean isEmpty() {return delegatedCollection.isEmpty();}
	public abstract Iterator iterator();
	public boolean remove(Object o) {return delegatedCollection.remove(o);}
	public boolean removeAll(Collection c) {return delegatedCollection.removeAll(c);}
	public boolean retainAll(Collection c) {return delegatedCollection.retainAll(c);}
	public abstract int size();
	public Object[] toArray() {return delegatedCollection.toArray();}
	public Object[] toArray(Object[] a) {return delegatedCollection.toArray(a);}


    /**
     * Produce the output report for a collection wrapper
     */
	public IAnalysisReport produceReport() {
		IAnalysisReport out = allocateReport(getParent());
		// Stays -1 if size() throws IllegalStateException, and that skips the Entries listing
		// below.
		int size = -1;

		out.startIdentitySection();
		printValueAtPath(out, "", null);
		out.startFormatSection("FORMAT_VERBATIM");
		out.printLiteral("  (");
		try {
			size = size();
			out.printField("Number of entries", size);
		} catch (java.lang.IllegalStateException e) {
			logExceptionMessage("Number of entries", e, out);
		}
		out.printLiteral(" entries)");
		out.endSection();
		out.endSection();  // FORMAT_VERBATIM
		if (size > 0) {
			out.startSection("Entries", "TAG_HIDETITLE");
			// Any exception, including a ClassCastException from a non-null entry that is not an
			// ObjectWrapper, ends the listing early and is logged inside the Entries section,
			// which is still closed afterwards.
			try {
				Iterator it = iterator();
				while (it.hasNext()) {
					Object entry = it.next();
					if (entry != null) {
						ObjectWrapper val = (ObjectWrapper) entry;  // Assume that if an entry exists, it must be an ObjectWrapper
						if (val != null) {
							val.printValueAtPath(out, "", null);
						} else {
							out.printField("", "null");
						}
					} else {
						out.printField("", "null");
					}
				}
			} catch (Exception e) {
				logExceptionMessage("", e, out);
			}
			out.endSection();
		}
		return out;
	}

	
}
