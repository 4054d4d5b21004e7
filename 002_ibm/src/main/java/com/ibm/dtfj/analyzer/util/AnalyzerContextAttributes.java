package com.ibm.dtfj.analyzer.util;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.ImageFactory;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.runtime.ManagedRuntime;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class used by AnalyzerContext to manage its list of context attributes and provide 
 * automatic assignment of them
 * 
 * To use, call {@link #initializeBasicContextAttributes} to automatically set the basic
 * context attributes provided by this class. These basic context attributes are:
 * <ul>
 * <li> "DTFJ_VERSION_ATTRIBUTE" - a String describing the version of DTFJ (e.g. "dtfj18")
 * <li> "JVM_TYPE_ATTRIBUTE" - a String describing the type of JVM (e.g. "sov" or "j9")
 * <li> "JRE_VERSION_ATTRIBUTE" - a String describing the version of the JRE (e.g. "jre142" or "jre160")
 * </ul>
 * They have the tag names above and the precedence levels of 100, 200 and 300 respectively.
 *
 */
public class AnalyzerContextAttributes {
  /** Context attribute for the DTFJ major and minor version (e.g. "dtfj18") automatically
   * set by {@link #initializeBasicContextAttributes} if possible
   * <p>The precedence is fixed at this value for all context attributes with this tag */
  public static final int DTFJ_VERSION_ATTRIBUTE = 100;

  /** Context attribute for the type of JVM being processed (e.g. "sov" or "j9") automatically
   * set by {@link #initializeBasicContextAttributes} if possible
   * <p>The precedence is fixed at this value for all context attributes with this tag */
  public static final int JVM_TYPE_ATTRIBUTE = 200;

  /** Context attribute for the version of the JRE (e.g. "jre142" or "jre160")  automatically
   * set by {@link #initializeBasicContextAttributes} if possible
   * <p>The precedence is fixed at this value for all context attributes with this tag */
  public static final int JRE_VERSION_ATTRIBUTE = 300;
  
  private class ContextAttributeEntry {
    int precedence;
    String tag;
  }
  
  /**
   * Both lists are kept in step, index for index, and sorted by ascending precedence; the second
   * holds only the tags for callers.
   */
  private ArrayList /*ContextAttributeEntry*/ contextAttributeEntries = new ArrayList();
  private ArrayList /*String*/ contextAttributesList = new ArrayList();
  
  /** 
   * <p>Sets one of the context attributes, inserting it in order of precedence.
   * 
   * @param precedence the precedence of the attribute
   * @param tag the name of the attribute (e.g. "DTFJ_VERSION_18")
   * @throws IllegalArgumentException if you attempt to overwrite a value with a 
   * duplicate tag or precedence 
   */
  public void setContextAttribute(int precedence, String tag) {
    int newIndex;
    // Finds the insertion point, which is the first entry with a higher precedence. The tag of
    // that entry is checked before the break, so the second loop can start after it.
    for (newIndex = 0; newIndex < contextAttributeEntries.size(); newIndex++) {
      ContextAttributeEntry entry = (ContextAttributeEntry)contextAttributeEntries.get(newIndex);
      if (entry.precedence == precedence) {
        throw new IllegalArgumentException(
          "AnalyzerContext.setContextAttributes(" + precedence + "," + tag + "): " +
          "attempting to overwrite an attribute with the same precedence: " +
          entry.tag
        );
      }
      
      if (entry.tag.equals(tag)) {
        throw new IllegalArgumentException(
          "AnalyzerContext.setContextAttributes(" + precedence + "," + tag + "): " +
          "duplicate attribute name"
        );
      }

      if (entry.precedence > precedence) {
        break;
      }
    }
    
    // scan the remaining entries after the target point so that we are sure
    // the tag is unique
    for (int i = newIndex + 1; i < contextAttributeEntries.size(); i++) {
      ContextAttributeEntry entry = (ContextAttributeEntry)contextAttributeEntries.get(i);
      if (entry.tag.equals(tag)) {
        throw new IllegalArgumentException(
          "AnalyzerContext.setContextAttributes(" + precedence + "," + tag + "): " +
          "duplicate attribute name"
        );
      }
    }
    
    ContextAttributeEntry newEntry = new ContextAttributeEntry();
    newEntry.precedence = precedence;
    newEntry.tag = tag;
    
    // Inserting at the same index keeps both lists sorted and in step. If no entry has a higher
    // precedence, the new one is appended.
    contextAttributeEntries.add(newIndex,newEntry);
    contextAttributesList.add(newIndex,tag);
  }
  
  /**
   * Returns the ordered list of context attributes
   *
   */
  public List getContextAttributes() {
    // The live list is returned, so callers see later insertions and any change they make alters
    // this object.
    return contextAttributesList;
  }

  /**
   * Returns a useful string describing the list of context attributes. Provided for informational/diagnostic use only.
   *
   */
  public static String asString(List attributes) {
    // For example, tags "dtfj18" and "j9" give "AnalyzerContextAttributes(dtfj18,j9)".
    StringBuffer buf = new StringBuffer();
    boolean first = true;
    
    buf.append("AnalyzerContextAttributes(");
    
    for (Iterator it = attributes.iterator(); it.hasNext(); ) {
      if (!first) {
        buf.append(",");
      }
      buf.append((String) it.next());
      first = false;
    }
    buf.append(")");
    
    return buf.toString();
  }

  /** 
   * Initialize the standard context attributes. This method extracts some information
   * from the ImageFactory and the Runtime using the DTFJ API.
   * 
   * @param imageFactory the ImageFactory being used or <code>null</code> if not available
   * @param runtime the Runtime associated with the image being processed (used to
   * determine the type of the underlying Java system); if <code>null</code> the
   * Java runtime version will not be computed
   */
  public void initializeBasicContextAttributes(ImageFactory imageFactory, ManagedRuntime runtime, Logger logger) {
        
    // Returns early only when both are null. A null factory with a runtime still reaches the
    // version call below, which then falls back.
    if ((imageFactory == null) && (runtime == null)) {
      return;
    }
    
    // DTFJ Version
    String factoryDTFJVersionString;
    try {
      // Major and minor are concatenated as they are, e.g. 1 and 8 give "dtfj18".
      factoryDTFJVersionString = "dtfj" + imageFactory.getDTFJMajorVersion() + imageFactory.getDTFJMinorVersion();
    } catch (Throwable t) {
      // fall back when the version cannot be obtained
      factoryDTFJVersionString = "dtfj00";
    }
    // A second call to this method throws IllegalArgumentException, because precedence 100 is
    // already taken.
    setContextAttribute(DTFJ_VERSION_ATTRIBUTE,factoryDTFJVersionString);

    // JVM Type
    if ((runtime != null) && (runtime instanceof JavaRuntime)) {
      String factoryJVMTypeString = null;
      
      // The JVM type is decided from the package of the Runtime implementation class
      String runtimeClassName = runtime.getClass().getName();
      // Dots around each name make it match a whole package segment; ".sov." is tested first if
      // several match.
      if (runtimeClassName.indexOf(".sov.") != -1) {
        factoryJVMTypeString = "sov";
      } else if (runtimeClassName.indexOf(".j9.") != -1) {
        factoryJVMTypeString = "j9";
      } else if (runtimeClassName.indexOf(".j9ddr.") != -1) {
        factoryJVMTypeString = "j9";        
      } else if (runtimeClassName.indexOf(".phd.") != -1) {
        factoryJVMTypeString = "j9";        
      } else {
        // we don't know the class pattern, but give it one more go and if it looks like J9
        // name it J9
        try {
          String version = runtime.getVersion();
          if ((version != null) && 
              (version.indexOf("IBM J9") != -1)) {
            factoryJVMTypeString = "j9";
          }
        } catch (CorruptDataException e) {          
        }
        
        if (factoryJVMTypeString == null) {
          factoryJVMTypeString = "jvm_unknown";          
          // The logger is used on every path past the early return, so it must not be null there.
          logger.log(Level.WARNING, "AnalyzerContextAttributes could not determine the type of JVM - runtime class is {0}", runtimeClassName);
        }
      }
      setContextAttribute(JVM_TYPE_ATTRIBUTE,factoryJVMTypeString);            
    } else {
      logger.fine("AnalyzerContextAttributes could not determine the type of JVM - no runtime defined");
    }
    
    // Java runtime version
    if ((runtime != null) && (runtime instanceof JavaRuntime)) {
      try {
        String version = ((JavaRuntime)runtime).getVersion();
        
        // convert the version string to a compact string for this attribute
        String factoryJREVersionString;
        
        // The first match wins, and a substring anywhere in the version counts. "J2RE 5.0" and
        // "J2RE 6.0" map to the same values as "1.5.0" and "1.6.0".
        if ((version != null) && (version.indexOf("1.4.2") != -1)) {
          factoryJREVersionString = "jre142";
        } else if ((version != null) && (version.indexOf("1.5.0") != -1)) {
          factoryJREVersionString = "jre150";
        } else if ((version != null) && (version.indexOf("1.6.0") != -1)) {
          factoryJREVersionString = "jre160";
        } else if ((version != null) && (version.indexOf("1.7.0") != -1)) {
          factoryJREVersionString = "jre170";
        } else if ((version != null) && (version.indexOf("J2RE 5.0") != -1)) {
          factoryJREVersionString = "jre150";
        } else if ((version != null) && (version.indexOf("J2RE 6.0") != -1)) {
            factoryJREVersionString = "jre160";
        } else {
          // A null version also ends up here.
          factoryJREVersionString = "jre_unknown";

          logger.log(Level.WARNING, "AnalyzerContextAttributes could not determine the runtime version - Runtime.getVersion() returned {0}", version);
        }
        
        setContextAttribute(JRE_VERSION_ATTRIBUTE,factoryJREVersionString);
      } catch (DTFJException e) {
        // When getVersion throws, no JRE version attribute is set at all, unlike the JVM type,
        // which always gets a value.
        logger.log(Level.WARNING, "AnalyzerContextAttributes could not determine the runtime version - Runtime.getVersion() threw Exception ", e);
      }
    } else {
      logger.fine("AnalyzerContextAttributes could not determine the runtime version - no runtime defined");
    }
  }
}
