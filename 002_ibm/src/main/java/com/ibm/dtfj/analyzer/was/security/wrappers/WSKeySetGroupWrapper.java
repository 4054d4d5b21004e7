package com.ibm.dtfj.analyzer.was.security.wrappers;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.j2se.wrappers.ArrayListWrapper;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;

public class WSKeySetGroupWrapper extends ObjectWrapper {


  /**
   *  We verify that the ObjectWrapper we are wrapping actually looks
   *  like this wrapper's concrete type. If it doesn't, we throw the
   *  wobbly.
   */
  public void setParent(Object parent) {
    super.setParent(parent);

    // Verify that it looks like we think it should
    if ( !isInstanceOf("com/ibm/ws/crypto/config/WSKeySetGroup") ) {
      //noinspection ThrowableInstanceNeverThrown
      throw new IllegalArgumentException("Attempting to initialize a WSKeySetGroupWrapper with an object of the wrong type: "+
                                         IdentityStringHelper.buildIdentString(this));
    }
  }

    
  /**
   * Reports on the key sets in this group.
   */
  public IAnalysisReport produceReport() {
    IAnalysisReport out = allocateReport(getParent());
                
    // All key-set reports go in one group, which endPrintGroup closes below. Nothing in between
    // may return early.
    IAnalysisReport group = startPrintGroup(out, "", null, MODE_DEFAULT, null);

    // Each element of the ArrayList at keySetList is reported through WSKeySetWrapper, which in
    // turn lists its key references. The report therefore nests two levels: KeySet, then
    // KeyReference.
    printCollectionValueReportsAtPath(group,
                                      "keySetList",                     // path to the collection
                                      "KeySet",                         // label for each report
                                      "keySetList",
                                      ArrayListWrapper.class.getName(), // wrapper for the collection
                                      WSKeySetWrapper.class.getName()   // wrapper for each element
                                      );
                
    endPrintGroup();
                
    return out;
  }
 
}
