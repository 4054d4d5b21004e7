package com.ibm.dtfj.analyzer.ext;

/**
 * An interface permitting the suppression or enablement of Analyzers utilised
 * as "sub-reports" by reports.
 */
public interface IReportOptions {
	
	
	public final static String ENABLED = "enabled"; //$NON-NLS-1$

	public final static String DISABLED = "disabled"; //$NON-NLS-1$
	
	/**
	 * 
	 * @param name the full name of the option to get
	 * @return the retrieved option
	 */
	public String getGlobalOption(String name);
	
	/**
	 * This method checks the specified option and tests its
	 * value, using the supplied default value if the option is not set.
	 * 
	 * @param name
	 *            the option name to check
	 * @param defaultState
	 *            the default state true=enabled.
	 * @return true if the option is enabled (explicitly or by default) false
	 *         otherwise
	 */
	public boolean checkGlobalOption(String name, boolean defaultState);

	/**
	 * Sets an option from the supplied specification.
	 */
	public void setOption(String specification);
	
	/**
	 * Declares an option.
	 *
	 * @param name The name of the option.
	 * @param value A valid qualifying value for the option
	 * @param match A regular expression matching valid values.
	 */
	public void declareOption(String name, String value, String match);

	/**
	 * Each push must be matched by a pop. SimpleAnalyzerBean pops in a finally block, so state is
	 * restored even when a subreport is skipped or fails.
	 */
	public void push();
	public void pop();

}
