/*
 * Reports the contents of a javax/security/auth/Subject: each principal's full name, then each
 * public and each private credential. The three sets are reached through their element lists and
 * walked with LinkedListWrapper iterators. Each set is read in its own try, so a failure in one
 * set is logged and the later sets are still reported. Credentials are dispatched on their exact
 * type signature; only public ones of other types get a user-name lookup.
 */
package com.ibm.dtfj.analyzer.was.security.wrappers;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.j2se.wrappers.LinkedListWrapper;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;
import com.ibm.dtfj.image.DTFJException;

import java.util.Iterator;

public class SubjectWrapper extends ObjectWrapper {


  /**
   *  We verify that the ObjectWrapper we are wrapping actually looks
   *  like this wrapper's concrete type. If it doesn't, we throw the
   *  wobbly.
   */
  public void setParent(Object parent) {
    // super.setParent runs first so that the wrapped object is in place before isInstanceOf checks
    // it.
    super.setParent(parent);

    // Verify that it looks like we think it should
    if ( !isInstanceOf("javax/security/auth/Subject") ) {
      //noinspection ThrowableInstanceNeverThrown
      throw new IllegalArgumentException("Attempting to initialize a SubjectWrapper with an object of the wrong type: "+
                                         IdentityStringHelper.buildIdentString(this));
    }
  }

     
    
  public IAnalysisReport produceReport() {
    IAnalysisReport out = allocateReport(getParent());
                
    try {
      // If any step of this path cannot be read, control jumps to the log entry below and no
      // principals are printed.
      LinkedListWrapper principals = (LinkedListWrapper) getValueAtPath("principals/c/elements", LinkedListWrapper.class.getName());
      Iterator it = principals.iterator();
                    
      while ( it.hasNext() ) {
        ObjectWrapper p = (ObjectWrapper) it.next();

        p.printValueAtPath(out,"Principal", "fullname");
      }
    } catch( DTFJException e ) {
      logExceptionMessage("Cannot extract principals from javax/security/auth/Subject", e, out);
    }


    try {
      LinkedListWrapper pubCredentials = (LinkedListWrapper) getValueAtPath("pubCredentials/c/elements", LinkedListWrapper.class.getName());
      Iterator it = pubCredentials.iterator();
                    
      while ( it.hasNext() ) {
        ObjectWrapper p = (ObjectWrapper) it.next();
        // printOnePublicCredential decides from the element's type signature how much of it to
        // print.
        printOnePublicCredential(out, "Public credential", p);
      }
    } catch( DTFJException e ) {
      logExceptionMessage("Cannot extract public credentials from javax/security/auth/Subject", e, out);
    }

    try {
      LinkedListWrapper privCredentials = (LinkedListWrapper) getValueAtPath("privCredentials/c/elements", LinkedListWrapper.class.getName());
      Iterator it = privCredentials.iterator();
                    
      while ( it.hasNext() ) {
        ObjectWrapper p = (ObjectWrapper) it.next();
        printOnePrivateCredential(out, "Private credential", p);
      }
    } catch( DTFJException e ) {
      logExceptionMessage("Cannot extract private credentials from javax/security/auth/Subject", e, out);
    }
                
    return out;
  }

  /**
   * GSSCredential and KerberosTicket elements get a MODE_DEFAULT group with nothing added. Any
   * other type gets a MODE_NONE group holding one user name, taken from realmuniqueusername,
   * uniqueusername or realmusername, whichever is first non-null, else realm plus username. Each
   * startPrintGroup here is matched by endPrintGroup on the same credential.
   */
  private void printOnePublicCredential(IAnalysisReport out, String label, ObjectWrapper credential ) {

    String type = credential.getTypeSignature();

    // Only an exact match of the whole signature string selects this branch.
    if ( type.equals("Lorg.ietf.jgss.GSSCredential;") ) {
      credential.startPrintGroup(out, label, credential, MODE_DEFAULT, null);
      credential.endPrintGroup();
    } else if ( type.equals("Ljavax.security.auth.kerberos.KerberosTicket;") ) {
      credential.startPrintGroup(out, label, credential, MODE_DEFAULT, null);
      credential.endPrintGroup();
    } else {
      IAnalysisReport group = credential.startPrintGroup(out, label, credential, MODE_NONE, null);
            
      try {
        // Print the most specific user name field that is present
        ObjectWrapper realmuniqueusername = credential.getValueAtPath("realmuniqueusername");
        // Example: with realmuniqueusername null and uniqueusername set, only uniqueusername is
        // printed and realmusername is never read.
        if ( realmuniqueusername != null ) {
          credential.printValueAtPath(group, "realmuniqueusername","realmuniqueusername");
        } else {
          ObjectWrapper uniqueusername = credential.getValueAtPath("uniqueusername");
          if  ( uniqueusername != null ) {
            credential.printValueAtPath(group, "uniqueusername","uniqueusername");
          } else {
            ObjectWrapper realmusername = credential.getValueAtPath("realmusername");
            if ( realmusername != null ) {
              credential.printValueAtPath(group, "realmusername","realmusername");
            } else {
              // Knowing the realm might help
              credential.printValueAtPath(group, "realm", "realm");

              credential.printValueAtPath(group, "username", "username");
            }
          }
        }
      } catch( DTFJException e ) {
        // A DTFJException from any lookup ends the search; the message goes into the credential's
        // group, which is still closed below.
        logExceptionMessage("Cannot extract user name from javax/security/auth/Subject", e, group);
      }
      credential.endPrintGroup();
    }
  }
        
  /**
   * Uses the same type dispatch as printOnePublicCredential: GSS and Kerberos types get
   * MODE_DEFAULT groups, and every other type gets a MODE_NONE group.
   */
  private void printOnePrivateCredential(IAnalysisReport out, String label, ObjectWrapper credential ) {

    String type = credential.getTypeSignature();

    if ( type.equals("Lorg.ietf.jgss.GSSCredential;") ) {
      credential.startPrintGroup(out, label, credential, MODE_DEFAULT, null);
      credential.endPrintGroup();
    } else if ( type.equals("Ljavax.security.auth.kerberos.KerberosTicket;") ) {
      credential.startPrintGroup(out, label, credential, MODE_DEFAULT, null);
      credential.endPrintGroup();
    } else {
      // No user name fields are looked up for private credentials
      credential.startPrintGroup(out, label, credential, MODE_NONE, null);
      credential.endPrintGroup();
    }
  }


}
