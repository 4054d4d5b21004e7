package com.ibm.dtfj.analyzer.internal.interfaces;

/**
 * this internal interface offers an access method to get the long 
 * integer ID of classes, objects or enlisted objects 
 */
public interface IObjectId {
    /**
     * Return the long ID of this class, object or enlisted object.
     */
    public long getID();
}
