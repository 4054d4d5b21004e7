package com.ibm.dtfj.analyzer.util;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IMessageLogger;
import com.ibm.dtfj.analyzer.internal.DumpAnalyzerException;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;

/**
 * Methods for handling/translating messages
 *
 */
public abstract class TranslatableMessageLogger {

  /** 
   * Get the name of the resource bundle which contains translated texts
   * for this object.
   * @return the name of the resource bundle
   */
  public abstract String getResourceBundleName();
  
  /**
   * Gets the classloader which will be used to locate the resource bundle
   * collection containing the messages
   * @return the classloader to use
   */
  public abstract ClassLoader getClassLoader();

  /** 
   * Get the names of the resource bundles which contain translated texts
   * for this object.  The
   * default implementation returns a single-element array containing
   * the value of getResourceBundleName()
   * Overriding classes may override this to return an array of all
   * the resource bundles which this class uses, in descending order
   * of priority
   * @return an array of resource bundle names, in descending priority
   */
  protected String [] getResourceBundleNames() {
    // Default: one bundle, the one named by getResourceBundleName().
    return new String [] { getResourceBundleName() };
  }
  
  /**
   * Filled on first use and never refreshed, so later changes to the bundle names or class loader
   * are not seen.
   */
  private ResourceBundle cachedBundles[] = null;

  
  /**
   * Loads bundles for the default locale in priority order. Null names and missing bundles are
   * skipped, so the array may be empty. The loader comes from getClassLoader(), else this class's
   * loader, else getBundle without a loader.
   */
  private ResourceBundle[] getResourceBundles() {
    if (cachedBundles == null) {
      String [] resources = getResourceBundleNames(); 
      ArrayList result = new ArrayList(resources.length);
      for (int i=0; i < resources.length; i++) {
        if (resources[i] != null) { 
          try {
            ClassLoader loader = getClassLoader();
            if (loader == null) {
              loader = this.getClass().getClassLoader();
            }
            ResourceBundle bundle = 
              (loader == null) ? 
                ResourceBundle.getBundle(resources[i], Locale.getDefault())
                : ResourceBundle.getBundle(resources[i], Locale.getDefault(), loader); 
              if (bundle != null) { 
                result.add(bundle);
              }
          } catch (MissingResourceException ex) {
            // Not a problem!
          }
        }    
      }
      // An empty result is cached too, so missing bundles are not looked up again.
      cachedBundles = (ResourceBundle[])result.toArray(new ResourceBundle[0]);
    }
    return cachedBundles;
  }
  
  /**
   * Prints to stderr every entry whose value differs from its key.
   */
  private void checkKeys(String name, ResourceBundle bundle) {
    for (Enumeration e = bundle.getKeys();e.hasMoreElements(); ) {
      String key = (String)e.nextElement();
      String val = bundle.getString(key);
      if (!key.equals(val)) {
        System.err.println("Error!!! '"+key+"'!='"+val+"' in resource "+name);
      }
    }
  }
  
  /**
   * Returns the key=val line as Properties.store escapes it.
   */
  private static String toProp(String key, String val) {
    Properties p = new Properties();          
    p.put(key, val);
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    try {
      p.store(os, null);
      String ret = os.toString();
      // store() writes a date comment first, so the entry is the second line.
      ret = ret.split("\r?\n")[1]; // skip the date comment line
      return ret;
    } catch (IOException e) {
      return "# "+key+"="+val+" "+e.toString();
    }
  }

  
  /**
   * Gets the locale-specific string for the specified key. This looks in all
   * the resource bundles provided by getResourceBundleNames() in order
   * to find an appropriately translated message.
   * If none can be found, the untranslated key is returned.
   * @param key the key to look for.
   * @return the translated string.
   */
  public String getString(String key)
  {
    // The first bundle holding the key wins. If none holds it, the key itself is returned.
    String result = key;
    ResourceBundle [] resources = getResourceBundles();
    for (int i=0; i < resources.length; i++) {
      try {
        String trial = resources[i].getString(key);
        if (trial != null) { 
          result = trial;
          break;
        }
      } catch (MissingResourceException e) {
        // Suppress it
      }
    }
    return result;
  }

  public abstract void logTranslatedMessage(Level level, String msg, Throwable exc, IAnalysisReport report);
  public abstract void logTranslatedMessage(Level level, String msg, Object[] params, IAnalysisReport report);

  /**
   * Logs a (possibly) translated message
   * @param level the message level
   * @param msg the message (should be a key)
   * @param exc the associated exception
   * @see IMessageLogger
   */
  public void logMessage(Level level, String msg, Throwable exc, IAnalysisReport report) {
    // Lookup the key (which may be a key to an exception message) and translate it
    localizeException(exc);
    // The exception chain is translated before logging, so the logger sees localized messages.
    logTranslatedMessage(level, getString(msg), exc, report);
  }
  
  /*
   * Iterates over the cause exceptions and calls their localizing methods if required 
   */
  private Throwable localizeException(Throwable exception) {
    // Check for any that need localizing
    for (Throwable exc = exception; exc != null; exc = exc.getCause()) {
      if (exc instanceof DumpAnalyzerException) {
        DumpAnalyzerException dex = (DumpAnalyzerException) exc;
        dex.setLocalizedMessage(this.getString(dex.getMessage()));
      }
    }
    return exception;
  }
  
  /**
   * Logs a (possibly) translated message
   * @param level the message level
   * @param msg the message (should be a key)
   * @param params an array of parameters (this may contain a Throwable)
   * @see IMessageLogger
   */
  public void logMessage(Level level, String msg, Object[] params, IAnalysisReport report) {
    // Lookup any that need localizing and translate the result
    localizeExceptionParams(params);
    logTranslatedMessage(level, getString(msg), params, report);
  }


  /*
   * Iterates over the array to search for exceptions to localize
   */
  private void localizeExceptionParams(Object[] params) {
    if (params != null)  {
      // Lookup any that need localizing
      for (int i=0; i<params.length; i++) {
        // Only Throwable parameters are localized; others pass through unchanged.
        if (params[i] instanceof Throwable) {
          localizeException((Throwable)params[i]);
        }
      }
    }
  }

  /**
   * String is final in message logger call
   * @param msg
   */
  protected void addError(String msg) {
    // The cast selects the Object overload over the Throwable one, giving a one-element array
    // holding null.
    addError(msg, (Object)null);
  }
  
  /**
   * String is final in message logger call
   * @param msg
   * @param param Throwable parameter. See localizeExceptionParams
   */
  protected void addError(String msg, Object param) {
    addError(msg, new Object[] { param });
  }

  /**
   * String is final in message logger call
   * @param msg
   * @param parms Parameters. See localizeExceptionParams
   */
  protected void addError(String msg, Object[] parms) {
    logMessage(IMessageLogger.LEVEL_DBDA_TOOL_MAJOR, msg, parms, null);
  }

  /**
   * call from catch block
   * String is final in message logger call
   * @param msg
   * @param reason
   */
  protected void addError(String msg, Throwable reason) {
    logMessage(IMessageLogger.LEVEL_DBDA_TOOL_MAJOR, msg, reason, null);
  }
  
  /**
   * String is final in message logger call
   * @param level
   * @param message
   */
  protected void logMessage(Level level, String message, IAnalysisReport report) {
    logMessage(level,message,new Object[0], report);
  }
  
  /**
   * String is final in message logger call
   * @param level
   * @param message
   * @param param Throwable parameter. See localizeExceptionParams
   */
  protected void logMessage(Level level, String message, Object param, IAnalysisReport report) {
    logMessage(level,message,new Object[]{param}, report);
  }
  
  /**
   * call from catch block
   * String is final in message logger call
   * @param msg
   * @param exc
   */
  protected void logExceptionMessage (String msg, Throwable exc, IAnalysisReport report) {
    // AnalyzerException is checked first and rates as a minor tool problem. Missing, corrupt or
    // null dump data rates as a minor dump problem. Anything else is a major tool problem.
    Level level = IMessageLogger.LEVEL_DBDA_TOOL_MAJOR;
    if (exc instanceof AnalyzerException) {
      level = IMessageLogger.LEVEL_DBDA_TOOL_MINOR;
    } else if (exc instanceof DataUnavailable || exc instanceof CorruptDataException ||
           exc instanceof NullPointerException || exc instanceof UnexpectedNullException) {
      level = IMessageLogger.LEVEL_DBDA_DUMP_MINOR;
    }
    logMessage(level, msg, exc, report);
  }
  
  /**
   * call from catch block
   * String is final in message logger call
   * @param msg
   * @param parms Parameters. See localizeExceptionParams
   */
  protected void logExceptionMessage (String msg, Object[] parms, IAnalysisReport report) {
    logExceptionMessage (IMessageLogger.LEVEL_DBDA_TOOL_MAJOR, msg, parms, report);
  }
  
  /**
   * call from catch block
   * String is final in message logger call
   * @param level
   * @param msg
   * @param parms Parameters. See localizeExceptionParams
   */
  protected void logExceptionMessage (Level level,String msg, Object[] parms, IAnalysisReport report) {
    // Work out the error level and stack trace
    Throwable exc = null;
    // The first Throwable in parms becomes the logged exception. parms must not be null.
    for (int i=0; i<parms.length; i++) {
      if (parms[i] instanceof Throwable && exc == null) {
        exc = (Throwable)parms[i];
      }
    }
    if (exc != null) {  
      // Do the localization 
      localizeException(exc);
    }
    // Look up the key and translate the result
    msg = MessageFormat.format(getString(msg), parms);
    logTranslatedMessage (level, msg, exc, report);
  }

}
