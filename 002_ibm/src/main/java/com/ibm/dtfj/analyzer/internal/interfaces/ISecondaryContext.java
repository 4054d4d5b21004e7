package com.ibm.dtfj.analyzer.internal.interfaces;

import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;

/**
 * this interface allows an analyzer to remember a second context object 
 * that can be used to access previous or remote heaps.
 */
public interface ISecondaryContext {

    public void setSecondaryContext(IAnalyzerContext ctx);

    /**
     * Return the context last stored by setSecondaryContext, used to reach another heap.
     */
    public IAnalyzerContext getSecondaryContext();

}
