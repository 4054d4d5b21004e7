/*
 * Reports the web constraints of a com/ibm/ws/security/web/WebAppCacheEntry. produceReport reads
 * constraints/webConstraintsTable as an array, opens a section for it and prints one group per
 * element with its URI patterns, methods, transport guarantee and required roles, each role
 * wrapped by SecurityRoleImplWrapper. A null table, a null element and an empty table each get
 * their own printed marker, and a read failure is logged in place of the rest.
 */
package com.ibm.dtfj.analyzer.was.security.wrappers;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ArrayWrapper;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;
import com.ibm.dtfj.image.DTFJException;

import java.util.Iterator;

public class WebAppCacheEntryWrapper extends ObjectWrapper {


  /**
   *  We verify that the ObjectWrapper we are wrapping actually looks
   *  like this wrapper's concrete type. If it doesn't, we throw the
   *  wobbly.
   */
  public void setParent(Object parent) {
    super.setParent(parent);

    // Verify that it looks like we think it should
    if ( !isInstanceOf("com/ibm/ws/security/web/WebAppCacheEntry") ) {
      //noinspection ThrowableInstanceNeverThrown
      throw new IllegalArgumentException("Attempting to initialize a WebAppCacheEntryWrapper with an object of the wrong type: "+
                                         IdentityStringHelper.buildIdentString(this));
    }
  }

     
    
  public IAnalysisReport produceReport() {
    IAnalysisReport out = allocateReport(getParent());
                
    // Report the web constraints of the entry

    try {
      // The lookup can yield null, handled by the else branch, or throw, which skips to the log
      // entry at the end.
      ArrayWrapper webConstraintsTable = (ArrayWrapper) 
        getValueAtPath("constraints/webConstraintsTable", ArrayWrapper.class.getName());

      if ( webConstraintsTable != null ) {
        out.startSection("webConstraintsTable"); // so we can label empty ones
                    
        Iterator it = webConstraintsTable.iterator();
        // An empty array gets a literal note, so the labeled section always has at least one line.
        if ( !it.hasNext() ) {
          out.printLiteral("(no constraints found)");
        }

        while ( it.hasNext() ) {
          ObjectWrapper webResourceCollectionConstraints = (ObjectWrapper) it.next();
                        
          if ( webResourceCollectionConstraints != null ) {
                            
            // The group is opened on the element itself and closed with endPrintGroup on the same
            // element once its four parts are printed.
            IAnalysisReport group = webResourceCollectionConstraints.startPrintGroup(out,
                                                                                     "Constraint",
                                                                                     webResourceCollectionConstraints,
                                                                                     0,
                                                                                     null);
            // URIPatternsList is read through BasicEListWrapper, while Methods and requiredRoles
            // are read as plain arrays; requiredRoles yields one Role report per element.
            webResourceCollectionConstraints.printReportAtPath(group, "URIPatternsList", "URIPatternsList", BasicEListWrapper.class.getName());
            webResourceCollectionConstraints.printReportAtPath(group, "Methods", "Methods", ArrayWrapper.class.getName());
            webResourceCollectionConstraints.printValueAtPath(group, "transportGuarantee", "transportGuarantee");
                            
            webResourceCollectionConstraints.printCollectionValueReportsAtPath(group,
                                                                               "requiredRoles",
                                                                               "Role",
                                                                               "requiredRoles",
                                                                               ArrayWrapper.class.getName(),
                                                                               SecurityRoleImplWrapper.class.getName());

            webResourceCollectionConstraints.endPrintGroup();
          } else {
            // A null slot still prints a Constraint line, so the printed entries match the array
            // length.
            out.printField("Constraint", "null");
          }
        }
        out.endSection();
      } else {
        out.printField("webConstraintsTable", "null");
      }
    } catch( DTFJException e ) {
      logExceptionMessage("Cannot extract info for WebAppCacheEntry", e, out);
    }

    return out;
  }
}
