package com.ibm.dtfj.analyzer.internal.interfaces;

/**
 * This internal interface can be used to access the size value associated
 * with an enlisted object or other object. The size can be calculated on demand
 * at the time of invocation.
 */
public interface IObjectSize {
    /**
     * The size may be recomputed on each call, so keep the result if it is reused.
     */
    public long getSize();
}
