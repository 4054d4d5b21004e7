/*
 * Provides a placeholder analyzer that registers one default rule and whose analysis always
 * answers with the fixed result analysis=none.
 */
package com.ibm.dtfj.analyzer.jvm;

import com.ibm.dtfj.analyzer.base.AnalyzerBase;
import com.ibm.dtfj.analyzer.ext.IAnalyze;

/**
 * Analyzer that does nothing
 *
 */
public class Empty extends AnalyzerBase implements IAnalyze {
	
	private static String[] analysisRules = new String[] { "otherErrors \t\t>  0 TRUE" }; //$NON-NLS-1$
	
	public Empty() {
		defineRule("default", analysisRules); //$NON-NLS-1$
	}
	
	private static String[] results = new String[] { "analysis=none" };   //$NON-NLS-1$

	public String getShortDescription() {
		return "This is an analyzer which does nothing"; //$NON-NLS-1$
	}

	/**
	 * Returns the same static array instance on every call.
	 */
	public String[] doAnalysis() {
		return results;
	}
	
}
