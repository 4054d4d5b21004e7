package com.ibm.dtfj.analyzer.was.security.wrappers;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;
import com.ibm.dtfj.image.DTFJException;

public class ThreadContextImplWrapper extends ObjectWrapper {


  /**
   *  We verify that the ObjectWrapper we are wrapping actually looks
   *  like this wrapper's concrete type. If it doesn't, we throw the
   *  wobbly.
   */
  public void setParent(Object parent) {
    super.setParent(parent);

    // Verify that it looks like we think it should
    if ( !isInstanceOf("com/ibm/ISecurityUtilityImpl/ThreadContextImpl") ) {
      //noinspection ThrowableInstanceNeverThrown
      throw new IllegalArgumentException("Attempting to initialize a ThreadContextImplWrapper with an object of the wrong type: "+
                                         IdentityStringHelper.buildIdentString(this));
    }
  }

     
    
  public IAnalysisReport produceReport() {
    IAnalysisReport out = allocateReport(getParent());
                
    ObjectWrapper stateOfCurrObj = null;

    try { 
      // A failed lookup is logged and then handled like a null field, so both subjects print as
      // null.
      stateOfCurrObj = getValueAtPath("stateOfCurrObj" );
    } catch( DTFJException e ) {
      logExceptionMessage("stateOfCurrObj", e, out);
    }

    if ( stateOfCurrObj != null ) {
      // Both subjects are read through stateOfCurrObj and reported with SubjectWrapper.
      printReportAtPath(out, "callerSubject", "stateOfCurrObj/callerSubject", SubjectWrapper.class.getName());
      printReportAtPath(out, "invocationSubject", "stateOfCurrObj/invocationSubject", SubjectWrapper.class.getName());
    } else {
      // These fields are printed explicitly so both labels appear in the report even when
      // stateOfCurrObj is missing.
      out.printField("callerSubject", "null");
      out.printField("invocationSubject", "null");
    }
     
                
    return out;
  }
}
