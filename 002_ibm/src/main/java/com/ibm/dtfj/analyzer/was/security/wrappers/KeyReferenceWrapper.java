package com.ibm.dtfj.analyzer.was.security.wrappers;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;

/**
 * Wraps one key reference of a WSKeySet. Its fields are printed as they
 * are; fields whose names match the password pattern are masked, and key
 * objects show only their identity.
 */
public class KeyReferenceWrapper extends ObjectWrapper {


  /**
   *  We verify that the ObjectWrapper we are wrapping actually looks
   *  like this wrapper's concrete type. If it doesn't, we throw the
   *  wobbly.
   */
  public void setParent(Object parent) {
    super.setParent(parent);

    // Verify that it looks like we think it should
    if ( !isInstanceOf("com/ibm/ws/crypto/config/KeyReference") ) {
      //noinspection ThrowableInstanceNeverThrown
      throw new IllegalArgumentException("Attempting to initialize a KeyReferenceWrapper with an object of the wrong type: "+
                                         IdentityStringHelper.buildIdentString(this));
    }
  }


  /**
   * Reports the fields of this key reference.
   */
  public IAnalysisReport produceReport() {
    IAnalysisReport out = allocateReport(getParent());

    // Nothing is printed explicitly: endPrintGroup lists the instance and static fields.
    startPrintGroup(out, "", null, MODE_DEFAULT, null);
    endPrintGroup();

    return out;
  }

}
