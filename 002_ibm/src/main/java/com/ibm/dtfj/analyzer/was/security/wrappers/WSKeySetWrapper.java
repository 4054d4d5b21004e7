package com.ibm.dtfj.analyzer.was.security.wrappers;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.j2se.wrappers.TreeSetWrapper;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;

public class WSKeySetWrapper extends ObjectWrapper {


  /**
   *  We verify that the ObjectWrapper we are wrapping actually looks
   *  like this wrapper's concrete type. If it doesn't, we throw the
   *  wobbly.
   */
  public void setParent(Object parent) {
    super.setParent(parent);

    // Verify that it looks like we think it should
    if ( !isInstanceOf("com/ibm/ws/crypto/config/WSKeySet") ) {
      //noinspection ThrowableInstanceNeverThrown
      throw new IllegalArgumentException("Attempting to initialize a WSKeySetWrapper with an object of the wrong type: "+
                                         IdentityStringHelper.buildIdentString(this));
    }
  }

    
  /**
   * Reports on the contents of this Set of KeyReferences
   */
  public IAnalysisReport produceReport() {
    IAnalysisReport out = allocateReport(getParent());
                
    IAnalysisReport group = startPrintGroup(out, "", null, MODE_DEFAULT, null);

    // keyReferenceSet is read with TreeSetWrapper, and each element is reported by
    // KeyReferenceWrapper. WSKeySetGroupWrapper uses this wrapper for each of its key sets.
    printCollectionValueReportsAtPath(group,
                                      "keyReferenceSet",                 // path to the collection
                                      "KeyReference",                    // label for each report
                                      "keyReferenceSet",
                                      TreeSetWrapper.class.getName(),      // wrapper for the collection
                                      KeyReferenceWrapper.class.getName()); // wrapper for each element
                
    // This pairs with the startPrintGroup above; code between them must not return early.
    endPrintGroup();
                
    return out;
  }
 
}
