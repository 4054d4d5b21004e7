/*
 * Builds one report for a wrapped session object. A single unlabeled group holds the session
 * state, the usage timestamp as readable text and as its raw number, the connection and hash
 * fields, and then either the parts of the client session key or the key's null value. setParent
 * adds no type check of its own.
 */
package com.ibm.dtfj.analyzer.was.security.wrappers;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.image.DTFJException;

import java.util.Date;

public class SessionWrapper extends ObjectWrapper {


  public void setParent(Object parent) {
    super.setParent(parent);
  }


  public IAnalysisReport produceReport() {
    //   session key
    //   remote_host
    //   remote_port
    //   remote_connection_unique_id
    //   renegotiate_to_stateless
    //   unique_client_session_hash
    //   unique_server_session_hash
    //   long session_usage_timestamp
    //   client_context_id
    //   session_state
    //   basic_auth_type

    IAnalysisReport out = allocateReport(getParent());
    // The group opened here is closed by the endPrintGroup call before the return, and every field
    // below is written into it rather than into out.
    IAnalysisReport group = startPrintGroup(out, "", null, MODE_NONE, null);
             
    printValueAtPath(group, "session_state", "session_state");

                
                
    // session_usage_timestamp is presumed to be Millis
    try {
      // The long is taken as milliseconds since the epoch, which is what java.util.Date(long)
      // expects; a failed read is logged into the group and the remaining fields are still
      // printed.
      long sessionUsageTimestamp = getValueAtPath("session_usage_timestamp").getLongValue();
      group.printField("session_usage_timestamp", new Date(sessionUsageTimestamp).toString());
    } catch( DTFJException e ) {
      logExceptionMessage("session_usage_timestamp", e, group);
    }

    // The same field is printed again through the generic path, so the raw number appears next to
    // the formatted one.
    printValueAtPath(group, "session_usage_timestamp", "session_usage_timestamp");
    printValueAtPath(group, "client_context_id", "client_context_id");
    printValueAtPath(group, "unique_server_session_hash", "unique_server_session_hash");
    printValueAtPath(group, "unique_client_session_hash", "unique_client_session_hash");
    printValueAtPath(group, "basic_auth_type", "basic_auth_type");
    printValueAtPath(group, "renegotiate_to_stateless", "renegotiate_to_stateless");
    printValueAtPath(group, "remote_host", "remote_host");
    printValueAtPath(group, "remote_port", "remote_port");
    printValueAtPath(group, "remote_connection_unique_id", "remote_connection_unique_id");
                
    // Client session key
    try {
      // The sub-field paths are walked only when the key object exists; otherwise the key itself
      // is printed, which shows its null value, and a failed lookup is logged under the key's
      // name.
      if ( getValueAtPath("client_session_key") != null ) {
                        
        printValueAtPath(group, "client_session_key/uniqueID", "client_session_key/uniqueID");
        printValueAtPath(group, "client_session_key/targetRealm", "client_session_key/targetRealm");
        printValueAtPath(group, "client_session_key/connectionKey", "client_session_key/connectionKey");
        printValueAtPath(group, "client_session_key/localHostPort", "client_session_key/localHostPort");
        printValueAtPath(group, "client_session_key/credInstance", "client_session_key/credInstance");
        printValueAtPath(group, "client_session_key/credExpirationTime", "client_session_key/credExpirationTime");
      } else {
        printValueAtPath(group, "client_session_key", "client_session_key"); // Print null
      }
    } catch( DTFJException e ) {
      logExceptionMessage("client_session_key", e, group);
    }

    endPrintGroup();
                
    return out;
  }
 
  /**
   * Return millis for the session usage timestamp.
   */
  public long getSessionUsageTimeStamp() throws DTFJException {
    // Returned unconverted, unlike produceReport, which also turns it into a Date; a DTFJException
    // from the read goes to the caller.
    return getValueAtPath("session_usage_timestamp").getLongValue(); // millis in this field
  }
}
