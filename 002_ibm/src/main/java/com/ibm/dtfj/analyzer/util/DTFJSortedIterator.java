package com.ibm.dtfj.analyzer.util;

import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.internal.IdentityKeyHelper;
import com.ibm.dtfj.analyzer.internal.IntegerKey;
import com.ibm.dtfj.image.CorruptData;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * An Iterator for sorting DTFJ values. It is beneficial for some analysis needs
 * for the returning values to be predictable on every invocation. This class is
 * a thin shim that calls the super class to build the set of objects to 
 * iterate over and then wraps these around a <code>TreeMap</code> which will 
 * sort the information and guarantee iterative order. 
 * 
 *
 */
public class DTFJSortedIterator extends DTFJIterator {

	public DTFJSortedIterator(Iterator it, IAnalyzerContext ctx) {
		super(it, ctx);
		buildCollection();			
		rawIterator = collection.values().iterator();
	}
	
	public DTFJSortedIterator(Iterator it) {
		this(it, null);
	}
	
	static class SimpleComparator implements Comparator {

		/**
		 * An ineffecient comparator that depends on the Objects passed implementing
		 * java.lang.Comparable.
		 */
		public int compare(Object arg0, Object arg1) {
			int ret;
			if (arg0 instanceof Comparable) {
				try {
					ret = ((Comparable)arg0).compareTo(arg1);
				} catch (Exception e) {
					ret = -1;
				}
			} else { 
				ret = 1;
			}
			return ret;
		}		
	}
	
	private void buildCollection() {
		int uniqueID = 1;
		// very ineffecient since we presuppose that the underlying 
		// objects implement Comperable. If they do not then we have 
		// to resort to a validly but slow mechanism using an int
		Comparator comparator = new SimpleComparator();
        collection = new TreeMap(comparator);
		while (rawIterator.hasNext()) {
			Object obj = rawIterator.next(), key;
			if (obj == null)
				continue;
			
    		if (obj instanceof CorruptData) {
    			if (!handleMoreCorruptObjects(obj))
    				break;
    			else
    				continue;    			
    		}
            key = IdentityKeyHelper.buildIdentKey(obj);
            if (key == null || collection.get(key) != null) {
                IntegerKey ikey = new IntegerKey(uniqueID++);
                while (collection.get(ikey) != null) {
                    ikey.setKey(uniqueID++);
                    // it is remotely possible that wraparound will occurr
                    if (uniqueID == 0) {
                        throw new RuntimeException("Giving up on key generation");
                    }
                }
                collection.put(ikey, obj);
            } else {
                collection.put(key, obj);
            }
		}
	}
	
	public void remove() {
		throw new UnsupportedOperationException("Elements can't be removed from a sorted iterator");
	}
	
	public boolean hasNext() {
		return rawIterator.hasNext();
	}
	
	public Object next() {
		return rawIterator.next();
	}
	
	private TreeMap collection;
	


}
