/*
 * Gives counted, indexed access to two sequences of long reference values, one outgoing and one
 * incoming, plus a ClassScanner.
 */
package com.ibm.dtfj.analyzer.internal.interfaces;

import com.ibm.dtfj.analyzer.util.ClassScanner;

public interface IObjectRefs {

    public int getRefCount();

    public long getRef(int elemNo);

    public int getRefByCount();

    public long getRefBy(int elemNo);
    
    public ClassScanner getClassScanner();
}
