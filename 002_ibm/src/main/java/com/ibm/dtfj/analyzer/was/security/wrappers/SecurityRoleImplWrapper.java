package com.ibm.dtfj.analyzer.was.security.wrappers;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;

public class SecurityRoleImplWrapper extends ObjectWrapper {


  /**
   *  We verify that the ObjectWrapper we are wrapping actually looks
   *  like this wrapper's concrete type. If it doesn't, we throw the
   *  wobbly.
   */
  public void setParent(Object parent) {
    // This must run first, because the type check and the error message both inspect the object
    // just set.
    super.setParent(parent);

    // Verify that it looks like we think it should
    if ( !isInstanceOf("org/eclipse/jst/j2ee/common/internal/impl/SecurityRoleImpl") ) {
      //noinspection ThrowableInstanceNeverThrown
      throw new IllegalArgumentException("Attempting to initialize a SecurityRoleImplWrapper with an object of the wrong type: "+
                                         IdentityStringHelper.buildIdentString(this));
    }
  }

     
    
  public IAnalysisReport produceReport() {
    IAnalysisReport out = allocateReport(getParent());
                
    out.startIdentitySection(); // the role name is our identity
    // The label is empty and the path is roleName, so the identity is the role name value alone.
    printValueAtPath(out, "", "roleName" );
    out.endSection();
                
    return out;
  }
 
}
