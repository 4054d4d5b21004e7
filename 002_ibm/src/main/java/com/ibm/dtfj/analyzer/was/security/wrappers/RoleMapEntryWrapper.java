package com.ibm.dtfj.analyzer.was.security.wrappers;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.helpers.base.MapEntryWrapperBase;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaObject;

public class RoleMapEntryWrapper extends MapEntryWrapperBase {

  /**
   *  We verify that the ObjectWrapper we are wrapping actually looks
   *  like this wrapper's concrete type. If it doesn't, we throw the
   *  wobbly.
   */
  public void setParent(Object parent) {
    super.setParent(parent);

    // Verify that it looks like we think it should
    try {
      // The type check applies to the entry's value, not to the map entry itself.
      ObjectWrapper vw = (ObjectWrapper) getValue();
      JavaObject jo = vw.getJavaObjectValue();
      String sig = jo.getJavaClass().getName();

      if ( !sig.equals("com/ibm/ws/security/role/RoleBasedSubjectMap$Role") ) {
        //noinspection ThrowableInstanceNeverThrown
        throw new IllegalArgumentException("Attempting to initialize a RoleMapEntryWrapper with an entry containing "+sig);
      }
    } catch( DTFJException e ) {
      // Class name cannot be read, so the type is not checked
    }

  }


  public IAnalysisReport produceReport() {
    ObjectWrapper key   = (ObjectWrapper) getKey();
    ObjectWrapper value = (ObjectWrapper) getValue();
            
    // The report is allocated for the value's parent, not for this entry's.
    IAnalysisReport out = allocateReport(value.getParent());


    // Name of role is key;
    out.startIdentitySection(); // the name is our identity
    // The key alone forms the identity section, so entries are told apart by role name.
    key.printValueAtPath(out, "Role Name", null);
    out.endSection();
            
    // The format string has four entries, as many as the flags printed in this section. Keep them
    // in step if a flag is added or removed.
    out.startFormatSection("FORMAT_COLUMNS", "1 1 1 1");
    value.printValueAtPath(out, "everyoneAllowed",   "everyoneAllowed");
    value.printValueAtPath(out, "allAuthenAllowed", "allAuthenAllowed");
    value.printValueAtPath(out, "serverAllowed", "serverAllowed");
    value.printValueAtPath(out, "adminAllowed", "adminAllowed");
    out.endSection();
            
    return out;
  }

}
