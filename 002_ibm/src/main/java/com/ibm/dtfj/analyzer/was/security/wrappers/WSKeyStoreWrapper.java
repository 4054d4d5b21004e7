package com.ibm.dtfj.analyzer.was.security.wrappers;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.helpers.base.MapWrapperBase;
import com.ibm.dtfj.analyzer.j2se.wrappers.PropertiesWrapper;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;
import com.ibm.dtfj.analyzer.util.InitializationHelper;
import com.ibm.dtfj.analyzer.util.UnexpectedNullException;
import com.ibm.dtfj.image.DTFJException;

import java.util.Set;

/**
 * A WSKeyStore is treated as a java/util/Properties object; its map
 * entries are those of the properties.
 * 
 * The keystore's name is taken from the property "com.ibm.ssl.keyStoreName".
 */
public class WSKeyStoreWrapper extends MapWrapperBase {

  /**
   * Both fields are set lazily by initializationHelper. Read them only after checkInitialization
   * has succeeded.
   */
  private PropertiesWrapper props;
  private String            trueName;
        
  /**
   *  We verify that the ObjectWrapper we are wrapping actually looks
   *  like this wrapper's concrete type. If it doesn't, we throw the
   *  wobbly.
   */
  public void setParent(Object parent) {
    super.setParent(parent);

    // Verify that it looks like we think it should
    if ( !isInstanceOf("com/ibm/ws/ssl/config/WSKeyStore") ) {
      //noinspection ThrowableInstanceNeverThrown
      throw new IllegalArgumentException("Attempting to initialize a WSKeyStoreWrapper with an object of the wrong type: "+
                                         IdentityStringHelper.buildIdentString(this));
    }
  }

  /**
   * The keystore object itself, at the empty path, is wrapped as Properties, so its map entries
   * are the property entries.
   */
  private InitializationHelper initializationHelper = new InitializationHelper(this) {

      // The keystore name property may be missing; in that case a
      // placeholder name is used instead of failing.
      public void initialize() throws DTFJException {
        props    = (PropertiesWrapper) getValueAtPath("", PropertiesWrapper.class.getName());
        trueName = (String) props.get("com.ibm.ssl.keyStoreName");

        if ( trueName == null ) {
          // No report exists during initialization, so null is passed as the report.
          logExceptionMessage("Cannot determine WSKeyStore name",
                              new UnexpectedNullException("WSKeyStore.get(com.ibm.ssl.keyStoreName) is null"),
                              null);
          trueName = "(Cannot determine WSKeyStore name)";
        }
      }
    };


  /**
   * Return's the PropertyWrapper's EntrySet.
   */
  public Set entrySet() {
    try {
      initializationHelper.checkInitialization();
    } catch( DTFJException e ) {
      // entrySet cannot throw DTFJException, so the failure is rethrown unchecked with the
      // original as its cause.
      IllegalStateException ise = new IllegalStateException("Error during HashMapWrapper initialization");
      ise.initCause(e);
      throw ise;
    }

    return props.entrySet();
  }


  public IAnalysisReport  produceReport() {
    IAnalysisReport out = allocateReport(getParent());

    // The name field is read only when the context carries the was70 attribute. It prints before
    // initialization, so it appears even if initialization fails.
    if (getContext().getContextAttributes().contains("was70")) {
      // was70 has a name field
      printValueAtPath(out, "name", "name");
    }

    try {
      initializationHelper.checkInitialization();
    } catch( DTFJException e ) {
      logExceptionMessage("Error during WSKeyStoreWrapper initialization", e, out);
      // Return early, because props and trueName may be unset after a failed initialization.
      return out;
    }

    out.printField("trueName", trueName);
    out.printReport("Properties", props.produceReport());

    return out;
  }


  /**
   * Return the name of the WSKeyStore. This is not to be confused
   * with the alias used to retrieve the keystore from the WSKeyStoreMap.
   * 
   * This implementation is a bit fragile .. it presumes that there is a property
   * "com.ibm.ssl.keyStoreName".
   */
  public String getWSKeyStoreName() throws DTFJException {
    // Unlike entrySet, this lets initialization errors propagate as DTFJException.
    initializationHelper.checkInitialization();
    return trueName;
  }
 
    
}
