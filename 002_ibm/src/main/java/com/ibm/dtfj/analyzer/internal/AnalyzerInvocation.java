/*
 * Records one loaded analyzer together with the name it was requested by, an optional parent
 * object it was bound to, and its stored doAnalysis result. valuesSet is kept apart from values,
 * so a stored null result still counts as already run.
 */
package com.ibm.dtfj.analyzer.internal;

import com.ibm.dtfj.analyzer.ext.IAnalyzerBase;
import com.ibm.dtfj.image.Image;
import com.ibm.dtfj.image.ImageAddressSpace;
import com.ibm.dtfj.image.ImageProcess;

public class AnalyzerInvocation {
	String name;
	IAnalyzerBase analyzer;
	String[] values;
	boolean valuesSet;
	Object parent;


	public AnalyzerInvocation(String name, IAnalyzerBase loadedAnalyzer) {
		this.name = name;
		analyzer = loadedAnalyzer;
		parent = null;
	}

	public AnalyzerInvocation(String name, IAnalyzerBase loadedAnalyzer, Object parent) {
		this.name = name;
		analyzer = loadedAnalyzer;
		this.parent = parent;
	}
	
	public String getName() {
		return name;
	}

	public boolean valuesSet() {
		return valuesSet;
	}
	
	/**
	 * Marks the invocation as run even when newValues is null, and replaces any earlier values.
	 */
	public void setValues(String[] newValues) {
		this.values = newValues;
		valuesSet = true;
	}
	
	public String[] getValues() {
		return values;
	}

	
	public IAnalyzerBase getAnalyzer() {
		return analyzer;
	}
	
	public Object getParent() {
		return parent;
	}

	public int hashCode() {
        if (parent != null) {
          return name.hashCode() ^  parent.hashCode();
        }
        return name.hashCode();
      }
	
	/**
	 * Image, ImageAddressSpace and ImageProcess parents must be the same object, while other
	 * parents are compared with equals. With no parent, only the names are compared.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof AnalyzerInvocation) {
			AnalyzerInvocation other = (AnalyzerInvocation) obj;
			if (parent != null) {
	            // image-level parents are compared by identity
	            if ((parent instanceof Image) || 
	            		(parent instanceof ImageAddressSpace) ||
	            		(parent instanceof ImageProcess)) {
	            	return (parent == other.getParent() && name.equals(other.getName()));
	            }

	            return (parent.equals(other.getParent()) && name.equals(other.getName()));
	          } else {
	            return name.equals(other.getName());
	          }
	        }

	      return false;
	}
	
}
