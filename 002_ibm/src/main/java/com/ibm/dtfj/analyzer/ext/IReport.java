package com.ibm.dtfj.analyzer.ext;

/**
 * An interface permitting the incorporation of substantive analyzers into
 * reports (e.g. thread summary, class listings, per-region statistics).
 */
public interface IReport {
	
	/**
	 * Produces a report for the bean. 
	 */
	public IAnalysisReport produceReport();
}
