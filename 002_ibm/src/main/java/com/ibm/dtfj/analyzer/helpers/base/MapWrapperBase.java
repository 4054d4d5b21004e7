/*
 * Presents a wrapped object as a java.util.Map whose only source of data is the subclass's
 * entrySet(). Lookups, size and the key and value views are forwarded to an inner AbstractMap
 * built on that set, so each get or containsKey scans the entries. produceReport prints an
 * identity line with the entry count, then one two-column row per entry, hiding the value when its
 * string key is flagged by checkMaskedField.
 */
package com.ibm.dtfj.analyzer.helpers.base;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Wrapper for maps
 */
public abstract class MapWrapperBase extends ObjectWrapper implements Map {
	/**
	 * AbstractMap derives every operation from entrySet, so put throws
	 * UnsupportedOperationException and remove works only if the entry-set iterator supports
	 * removal.
	 */
	private class DelegatedMap extends AbstractMap {
		public Set entrySet() {return MapWrapperBase.this.entrySet();}
	}

	private DelegatedMap delegatedMap = new DelegatedMap();

	public boolean containsKey(Object o) {return delegatedMap.containsKey(o);}
	public boolean containsValue(Object o) {return delegatedMap.containsValue(o);}
	public abstract Set entrySet();
	public Object get(Object o) {return delegatedMap.get(o);}
	public Set keySet() {return delegatedMap.keySet();}
	public Object put(Object k, Object v) {return delegatedMap.put(k, v);}
	public void putAll(Map map) {delegatedMap.putAll(map);}
	public Object remove(Object o) {return delegatedMap.remove(o);}
	public Collection values() {return delegatedMap.values();}
	public int size() {return delegatedMap.size();}
	public boolean isEmpty() {return delegatedMap.isEmpty();}
	public void clear() {delegatedMap.clear();}

    /**
     * Produce the output report for a map wrapper
     */
	public IAnalysisReport produceReport() {
		IAnalysisReport out = allocateReport(getParent());
		// Remains -1 when size() throws IllegalStateException, so the Entries section is never
		// opened.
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
			// Counts the sections opened for the current entry so the catch block closes exactly
			// those; for example, a failure while printing the key leaves it at 2, so two sections
			// are closed before the Entries section ends.
			int openSections = 0;
			try {
				Iterator it = entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry) it.next();
					ObjectWrapper key = (ObjectWrapper) entry.getKey();
					ObjectWrapper val = (ObjectWrapper) entry.getValue();
					out.startSection();
					openSections = 1;
					out.startFormatSection("FORMAT_COLUMNS", "2 1");
					openSections = 2;
					// Set only for a string key that checkMaskedField accepts; the value is then
					// replaced by a placeholder.
					boolean maskPassword = false;
					if (key != null) {
						key.printValueAtPath(out, "", null);
						if (key.isString()) {
							maskPassword = checkMaskedField(key.getStringValue());
						}
					} else {
						out.printField("", "null");
					}
					out.startFormatSection("FORMAT_VERBATIM");
					openSections = 3;
					if (val != null) {
						if (maskPassword) {
     						out.printLiteral("[<masked password>]");
     					} else {
     						val.printValueAtPath(out, "", null);
     					}
					} else {
						out.printField("", "null");
					}
					out.endSection();
					out.endSection();
					out.endSection();
					openSections = 0;
				}
			} catch (Exception e) {
				// A bad cast or access failure stops the listing, but the open entry sections and
				// the Entries section are still closed.
				while (openSections-- > 0) {
					out.endSection();
				}
				logExceptionMessage("", e, out);
			}
			out.endSection();
		}
		return out;
	}

}
