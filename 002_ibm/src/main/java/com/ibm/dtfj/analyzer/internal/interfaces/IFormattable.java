package com.ibm.dtfj.analyzer.internal.interfaces;

import java.io.Reader;

public interface IFormattable {
    /**
     * Return a Reader over this object's XML content, for use by IFormatter.
     */
    public Reader getXMLReader();
    
    /**
     * return the strings of the formatter component matching a given id.
     */
    public String[] getStrings(String id);
}
