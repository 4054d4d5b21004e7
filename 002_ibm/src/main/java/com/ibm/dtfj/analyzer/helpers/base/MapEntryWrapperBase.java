/*
 * Adapts a Map.Entry, supplied as the analyzer parent, into an entry that reports its key and
 * value but rejects setValue.
 */
package com.ibm.dtfj.analyzer.helpers.base;

import com.ibm.dtfj.analyzer.base.SimpleAnalyzerBean;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;

import java.util.Map;

/**
 * Wrapper for map entries
 */
public abstract class MapEntryWrapperBase extends SimpleAnalyzerBean implements Map.Entry {
	private Map.Entry theEntry;
	
	public String getVersion() {return "(no version information available)";}
	
	/**
	 * Must run before getKey, getValue or hashCode, because they read theEntry, which stays null
	 * until this call.
	 */
	public void setParent(Object parent) {
		super.setParent(parent);
		theEntry = (Map.Entry) parent;
	}
	
	public Object getKey() {return theEntry.getKey();}
	public Object getValue() {return theEntry.getValue();}
	public Object setValue(Object value) {throw new UnsupportedOperationException("MapEntryWrapperBase.setValue() not allowed");}
	public int hashCode() {return theEntry.hashCode();}

    /**
     * Equal only to another MapEntryWrapperBase with equal key and value, while hashCode comes
     * from the wrapped entry instead.
     */
    public boolean equals(Object o) {
    	if (!(o instanceof MapEntryWrapperBase)) return false;
    	MapEntryWrapperBase o2 = (MapEntryWrapperBase) o;
    	Object v = this.getValue();
    	Object k = this.getKey();
    	return (v == null ? o2.getValue() == null : v.equals(o2.getValue())) &&
    	       (k == null ? o2.getKey() == null : k.equals(o2.getKey()));
    }

	/**
	 * Expects both the key and the value to be non-null ObjectWrapper instances, and prints each
	 * under its own label.
	 */
	public IAnalysisReport produceReport() {
		IAnalysisReport out = allocateReport(null);
		((ObjectWrapper) getKey()).printValueAtPath(out, "Key", null);
		((ObjectWrapper) getValue()).printValueAtPath(out, "Value", null);
		return out;
	}
	
}
