package com.ibm.dtfj.analyzer.internal;

import com.ibm.dtfj.analyzer.ext.IAnalyzerBase;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.ext.IMessageLogger;
import com.ibm.dtfj.analyzer.internal.interfaces.IAnalyzerFactory;

/**
 * Simple class to implement the IAnalyzerFactory
 * interface.
 */

public class SimpleFactory implements IAnalyzerFactory {

  private int logLevel;

  public void setLogLevel(int lev)
  {
    logLevel = lev;
  }

  private ClassLoader classLoader = null;

  /**
   * Set the classloader to use to retrieve analyzer classes
   * If not set, classes are loaded with Class.forName
   * @param classLoader  The classloader used to load
   * any analyzer classes requested using buildAnalyzer
   */
  public void setClassloader(ClassLoader classLoader) {
    this.classLoader = classLoader;
  }


  public SimpleFactory() {
    super();
  }

public IAnalyzerBase buildAnalyzer(IAnalyzerContext a, String className) {
	Object ret = null;
	// Only the LOG_ANALYZERS bit (4) of logLevel turns on stderr tracing. For example, levels 4, 5 and 6 trace,
	// while 3 does not.
	boolean log = (logLevel & AnalyzerContext.LOG_ANALYZERS) != 0;
	try {
		
		Class analyzerClass;
		if (log) {
			System.err.println("Try to load analyzer class " + className);
		}

		// Uses the configured loader when one is set, otherwise Class.forName.
		if (classLoader != null) {
			analyzerClass = classLoader.loadClass(className);
		} else {
			analyzerClass = Class.forName(className);
		}

		if (log) {
			System.err.println("Try to create instance of " + className);
		}
		// Needs an accessible no-argument constructor. Any failure while loading or constructing
		// is caught below and gives null.
		ret = analyzerClass.newInstance();
	} catch (Exception e) {
	    // Logs through the context when one is given; otherwise prints only when tracing is on.
	    if (a != null) {
	      a.logMessage(IMessageLogger.LEVEL_DBDA_TOOL_MAJOR, "Failed to load analyzer class {0}",
	                 new Object[] {className}, null);
	    }
	    else if (log) {
	    	System.err.println("Failed to load analyzer class " + className);
	    }
		return null;
	}
	// A class that loads but is not an IAnalyzerBase also gives null, so callers must check for
	// null.
	if (ret instanceof IAnalyzerBase) {
		return (IAnalyzerBase)ret;
	} else {
	    if (a != null) {
	      a.logMessage(IMessageLogger.LEVEL_DBDA_TOOL_MAJOR, "analyzer does not implement IAnalyserBase {0}",
	                 new Object[] {className}, null);
	    }
	    else if (log) {
	    	System.err.println("Loaded analyzer class does not implement IAnalyserBase " + className);
	    }
		return null;
	}	
}

}
