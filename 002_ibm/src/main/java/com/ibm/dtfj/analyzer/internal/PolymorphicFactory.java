package com.ibm.dtfj.analyzer.internal;

import com.ibm.dtfj.analyzer.ext.IAnalyzerBase;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.ext.IMessageLogger;
import com.ibm.dtfj.analyzer.internal.interfaces.IAnalyzerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Stack;

/**
 * Builds analyzers by name, picking the most specific class variant for the context's attributes.
 */
public class PolymorphicFactory implements IAnalyzerFactory {
	
	/**
	 * Only the bit with value 4 is read; it prints each class name tried to System.err.
	 */
	private int logLevel;
	
	/** Sets how verbose to make logging (output to console) */
	public void setLogLevel(int lev) {
		logLevel = lev;
	}

	/**
	 * When null, Class.forName resolves names through this class's loader.
	 */
	private ClassLoader classLoader=null;
	
	public void setClassloader(ClassLoader classLoader) {
		this.classLoader=classLoader;
		
	}
	
	/** 
	 * Name to class cache data structures.
	 */
	private class ContextCacheEntry {
		IAnalyzerContext context;
		/* Check same number of attributes */
		int numAttributes;
		/* Map of analyzer names to the classes found for them */
		HashMap analyzers;
	}
	
	/**
	 * Per-context caches of analyzer name to class lookups.
	 */
	private HashMap contextCache = new HashMap();
	
	/**
	 * Lookup analyzer class with attributes. The context attributes are inserted
	 * into the analyzer name before its last component to build a class name.
	 * 
	 * When no class is found with all attributes, attributes are dropped and the
	 * lookup is repeated until either a class is found or there are no more
	 * combinations to try.
	 * @param context
	 * @param analyzerName name to lookup
	 * @param attributes list of attributes in scope. 
	 * @return class found, null otherwise
	 */
	private Class findAnalyzerWithAttributes(IAnalyzerContext context,
			String analyzerName, List attributes) {
		if (analyzerName == null) {
			return null;
		}
		// bit 4 of the log level requests verbose output
		boolean log = (logLevel & AnalyzerContext.LOG_ANALYZERS) != 0;
		
		Class analyzerClass = null;
		// Check for cache of analyzer names to class objects
		ContextCacheEntry contextCacheEntry = (ContextCacheEntry)contextCache.get(context);
		// The cache is rebuilt whenever the attribute count differs; attribute values are not
		// compared. Only found classes are cached, so misses repeat the full search.
		if ((contextCacheEntry == null) || (contextCacheEntry.numAttributes != attributes.size())) {
			contextCacheEntry = new ContextCacheEntry();
			contextCacheEntry.context = context;
			contextCacheEntry.numAttributes = attributes.size();
			contextCacheEntry.analyzers = new HashMap();
			contextCache.put(context, contextCacheEntry);
		} else {
			analyzerClass = (Class)contextCacheEntry.analyzers.get(analyzerName);
			if (analyzerClass != null) {
				return analyzerClass;
			}
		}
		
		if (analyzerClass == null) {
			// Attempt to find the class for the analyzer
			// Split name to root and last component as we insert the context/attributes before 
			// the last component.
			// e.g. com.ibm.java.diagnostics.utils.IContextManager --> com.ibm.java.diagnostics.utils
			// and IContextManager
			String beginString;
			String endString;
			int indexOfDot = analyzerName.lastIndexOf('.');
			if (indexOfDot >=0) {
				beginString = analyzerName.substring(0, indexOfDot);
				endString = "." + analyzerName.substring(indexOfDot + 1, analyzerName.length()); //$NON-NLS-1$
			} else {
				beginString = ""; //$NON-NLS-1$
				endString = analyzerName;
			}
			/*
			 * stack holds the names to include in the current package or class name;
			 * null entries mark attributes that have been dropped.
			 */
			Stack stack = new Stack();
			// START sits at index 0 and is never part of a class name. Popping it empties the
			// stack, which ends the search.
			stack.push("START"); 			
			int curIndex = 0;
			while (true) {
				/* Push the remaining attributes, skipping loop markers */
				for (int i = curIndex; i < attributes.size(); i++) {
					// Each attribute must be a non-null String. The loop markers never become part
					// of a class name.
					String attr = (String)attributes.get(i); 
					if (attr.equalsIgnoreCase("First Context") || attr.equalsIgnoreCase("Last Context")) {
						// Skip loop attributes
					} else {
						stack.push(attr);
					}
				}
				// Names are tried in a fixed order. For attributes [A, B] and name p.X the order
				// is p.A.B.X, then p.A.X, then p.B.X, and finally the bare p.X; after that null is
				// returned.
				curIndex = stack.size() - 1;
				String className = beginString;
				for (int i = 1; i < stack.size(); i++) { 
					String elem = (String)stack.get(i);
					if (elem != null) {
						className = className + "." + elem; //$NON-NLS-1$
					}
				}
				className = className + endString;
				// Only Exceptions are caught, so an Error raised while loading propagates to the
				// caller.
				try {
					if (log) {
						System.err.println("Try to load analyzer class " + className); //$NON-NLS-1$
					}
					if(classLoader!=null) {
						analyzerClass = classLoader.loadClass(className);
					} else {
						analyzerClass = Class.forName(className);
					}
					contextCacheEntry.analyzers.put(analyzerName, analyzerClass);
					break;
				} catch (Exception e) {
					// Could not find class with given attributes; drop trailing nulls and one attribute
					while (!stack.isEmpty() && stack.pop() == null) {
						curIndex--;
					}
					if (stack.isEmpty()) {
						return null;
					}
					// Null entries are dropped attributes. Popping trailing nulls and then one
					// attribute, and pushing null, gives the next shorter combination.
					stack.push(null);
				}
			}
		}
		return analyzerClass;
	}
	
	/**
	 * Returns null after logging at TOOL_MAJOR when no class is found, instantiation fails, or the
	 * instance is not an IAnalyzerBase. The context must return a non-null attribute list.
	 */
	public IAnalyzerBase buildAnalyzer(IAnalyzerContext context, String analyzerName) {
		Object ret = null;
		List attributes = context.getContextAttributes();
		boolean log = (logLevel & AnalyzerContext.LOG_ANALYZERS) != 0;
		
		Class analyzerClass = findAnalyzerWithAttributes(context, analyzerName, attributes);
		if (analyzerClass == null) {
			context.logMessage(IMessageLogger.LEVEL_DBDA_TOOL_MAJOR,
					"Could not find any valid class for analyzer name: {0}",
					new Object[] { analyzerName }, null);	//$NON-NLS-1$
			return null;			
		}
		
		final String className = analyzerClass.getName();
		try {
			if (log) {
				System.err.println("Try to create instance of " + className); //$NON-NLS-1$
			}
			// Needs an accessible no-argument constructor.
			ret = analyzerClass.newInstance();
		} catch (Exception e) {
			// The failure is logged twice: once with the throwable for its trace, and once as a
			// formatted line naming the class.
			context.logMessage(IMessageLogger.LEVEL_DBDA_TOOL_MAJOR, "Load failure", e, null); //$NON-NLS-1$
			context.logMessage(IMessageLogger.LEVEL_DBDA_TOOL_MAJOR, "Failed to load analyzer class: {0} because of {1}", //$NON-NLS-1$
					new Object[] { className, e }, null);
			return null;
		}

		if (ret instanceof IAnalyzerBase) {
			return (IAnalyzerBase)ret;
		} else {
			context.logMessage(IMessageLogger.LEVEL_DBDA_TOOL_MAJOR,
					"analyzer does not implement IAnalyserBase: {0}",
					new Object[] { className }, null); //$NON-NLS-1$
			return null;
		}
	}
}
