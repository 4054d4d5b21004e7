package com.ibm.dtfj.analyzer.ext;

/** An interface for an automated analysis functionality.
 * 
 * Observations should be expressed at the lowest level of abstraction available
 * using +ve logic (e.g. corrupt-table=true, rather than table-integrity=false).  
 */
public interface IAnalyze {
	/** Returned by analyzeResponse to indicate that an observation is not
	 * anomalous 
	 */
	public final static int STATE_OK = 0;
	/** Returned by analyzeResponse to indicate that an observation represents
	 * a potential error condition
	 */
	public final static int STATE_ERROR = 1;
	/** Returned by analyzeResponse to indicate that an observation represents
	 * a condition for which futher analysis is no longer possible */
	public final static int STATE_FATAL = 2;
	
	/**
	 * STATE_TRUE and STATE_FALSE continue the numbering after STATE_FATAL. analyzeResponse can
	 * therefore return a severity (0 to 2) or a finding (3 or 4), and every value stays distinct.
	 */
	public final static int STATE_TRUE = 3;

	public final static int STATE_FALSE = 4;
	
	
	
	/** 
	 * Perform the analysis(es).
	 * Produces an array of lists of observations relating to the uses to which
	 * the object can be put. <code>analyzeResponse()</code>
	 * may be called for each observation, and return an error code indicating
	 * whether the observed condition is of interest.  
	 */
	public String[] doAnalysis();
	/** Analyzes the response to an analysis request.
	 * @return An error condition or finding state indicator.
	 */
	public int analyzeResponse(String[] cases, String response);
	/**
	 * Produces a report pertaining to the analysis cases supplied.
	 */
	public IAnalysisReport produceReport(String[] cases, String format, int detail);
	/**
	 * Produces a list of observations available to the analysis. 
	 */
	public String[] listRules();

}
