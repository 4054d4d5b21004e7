package com.ibm.dtfj.analyzer.internal.reportoptions;

import com.ibm.dtfj.analyzer.ext.IReportOptions;

import java.util.ListIterator;
import java.util.Properties;
import java.util.Stack;

/**
 * Holds one layer of report options. Layers are stacked per thread, and a lookup falls back from
 * the top layer toward the base.
 */
public class SimpleReportOptions implements IReportOptions {
	
	// Per-thread stack of option sets; the bottom entry holds the base options
	private static ThreadLocal reportOptionsStack = new ThreadLocal() {
		// Every thread starts with a single empty base layer, so the stack is never empty until
		// something pops it.
		protected synchronized Object initialValue() {
			Stack s = new Stack();
			s.push(new SimpleReportOptions());
			return(s);
		}
	};
		
	private Properties localOptions;
	private Properties defaultOptions;
	private Properties descriptions;
	private boolean isClosed;

	public SimpleReportOptions() {
		localOptions = new Properties();
		defaultOptions = new Properties();
		descriptions = new Properties();
		isClosed = false;
	}

	/**
	 * Checks this layer's local options, then recurses down the shared iterator. Each previous()
	 * step moves one layer lower, so every layer is visited once. On the way back up, each level
	 * tries the system property and then its own default. A default declared on a lower layer
	 * therefore wins over one declared higher up.
	 */
	private String getGlobalOption(String optKey, ListIterator parentChain) {
		String val = localOptions.getProperty(optKey);
		if ((val==null) && parentChain.hasPrevious()) {
			SimpleReportOptions parent = (SimpleReportOptions)parentChain.previous();
			val = parent.getGlobalOption(optKey, parentChain);
		}
		if (val==null) {
			val = System.getProperty(optKey);
		}
		if (val==null) {
			val = defaultOptions.getProperty(optKey);
		}
		return(val);
	}
	
	/**
	 * Query a global option, which may have been set by the user or may be a default
	 * @param optKey: An option name
	 * @return the configured or default value of the option; or null
	 */
	public String getGlobalOption(String optKey) {
		Stack s = (Stack)reportOptionsStack.get();
		// The iterator starts past the top of the stack, so the first previous() yields the top
		// layer.
		ListIterator parentChain = s.listIterator(s.size());
		return(getGlobalOption(optKey, parentChain));
	}

	/**
	 * Query a "checkable" global option, which may have been set by the user or may be a default
	 * @param optKey: An option name
	 * @param dflt: The default value to return if no value is found
	 * @return the configured or default value of the option; or the default value
	 */
	public boolean checkGlobalOption(String optKey, boolean dflt) {
		// Only the exact, case-sensitive strings "enabled" and "disabled" are accepted; any other
		// value throws. An unset option returns dflt.
		String val = getGlobalOption(optKey);
		if (val!=null) {
			if (val.equals("enabled")) {
				return(true);
			} else if (val.equals("disabled")) {
				return(false);
			} else {
				throw new IllegalArgumentException("SimpleReportOptions.checkOption() found invalid option value: "+optKey+"="+val);
			}
		}
		return(dflt);
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Methods for setting report options. It is only possible to do this before the object is 
	// pushed - after that point the object is locked down so the report state is immutable.
	//	
	//////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Processes and sets an option obtained from the command line or from an environment variable.
	 * Official, user options must be of the form: optionName=optionValue
	 * @param optString The option string, as obtained from the command line or environment variable.
	 */
	public void setOption(String optString) {
		// Once push() has run, setting options is refused.
		if (isClosed) throw new IllegalStateException("SimpleReportOptions.declareOption(): attempt to modify a closed object; string="+optString);
		if (optString.indexOf('*')!=-1) throw new IllegalArgumentException("SimpleReportOptions.setOption() does not support wildcards: "+optString);

		// Splits at the first '=' only, so "a=b=c" gives key "a" and value "b=c".
		int ix = optString.indexOf('=');
		if (ix!=-1) {
			String key = optString.substring(0,ix);
			String val = optString.substring(ix+1);
			if (key.length()<=0) throw new IllegalArgumentException("SimpleReportOptions.setOption() found empty key: "+optString);
			if (val.length()<=0) throw new IllegalArgumentException("SimpleReportOptions.setOption() found empty value: "+optString);
			localOptions.setProperty(key, val);
		} else {
			throw new IllegalArgumentException("SimpleReportOptions.setOption() found key with no value: "+optString);
		}
	}
	
	/**
	 * Declares a default option, which can then be referenced by JReport or by extensions.
	 * If the user did not specify a value for this key, then the stated value will be used.
	 * @param key: An option name. Option names may not contain wildcards or equals signs
	 * @param value: The default option value
	 * @param description: A description of the option, sufficient to permit a non-expert to understand and use the option
	 */
	public void declareOption(String key, String value, String description) {
		if ((key==null)||(key.length()==0)) throw new IllegalArgumentException("SimpleReportOptions.declareOption() null key");
		if ((value==null)||(value.length()==0)) throw new IllegalArgumentException("SimpleReportOptions.declareOption() null value for key="+key);
		if (key.indexOf('*')!=-1) throw new IllegalArgumentException("SimpleReportOptions.declareOption() does not support wildcards; key="+key);
		if (key.indexOf('=')!=-1) throw new IllegalArgumentException("SimpleReportOptions.declareOption() key contains a \"=\" sign; key="+key);
		if (isClosed) throw new IllegalStateException("SimpleReportOptions.declareOption(): attempt to modify a closed object; key="+key);
		// Declaring an existing key again replaces both its default and its description.
		defaultOptions.setProperty(key, value);
		descriptions.setProperty(key, description);
	}

	
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Methods for managing the ReportOptions stack in a persistent thread. Childs should always
	// be pushed after the parent, and removed before the parent.
	//	
	//////////////////////////////////////////////////////////////////////////////////////////////

	public void push() {
		// The layer is closed before it becomes visible on the stack, so its options cannot change
		// while lookups can see it.
		isClosed = true;
		Stack s = (Stack)reportOptionsStack.get();
		s.push(this);
	}
	
	/**
	 * Removes whatever layer is on top of this thread's stack, not necessarily this one, so push
	 * and pop calls must nest.
	 */
	public void pop() {
		Stack s = (Stack)reportOptionsStack.get();
		s.pop();
	}
	
}
