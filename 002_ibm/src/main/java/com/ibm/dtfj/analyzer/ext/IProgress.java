package com.ibm.dtfj.analyzer.ext;

/**
 * An interface that analyzers can use to update progress information.
 */
public interface IProgress {

	/**
	 * 
	 * @param name
	 *            Short name
	 * @param phases
	 *            Number of phases
	 * @param work
	 *            Amount of work
	 */
	void notifyInitialization(String name, int phases, int work);

	/**
	 * Called when analysis starts
	 * 
	 * @param analyzer
	 *            the analyzer starting
	 * @param context
	 *            the analyzer context
	 * @param description
	 *            short description
	 */
	void notifyAnalysisStarting(IAnalyzerBase analyzer, IAnalyzerContext context, String description);

	/**
	 * Called when analysis completes
	 * 
	 * @param analyzer
	 *            the analyzer that is currently running
	 */
	public abstract void notifyAnalysisComplete(IAnalyzerBase analyzer, IAnalyzerContext context, String description);
	
	/**
	 * @param analyzer
	 *            the analyzer that is currently running
	 * @param current
	 *            the current phase
	 * @param total
	 *            total number of phases
	 */
	public abstract void notifyAnalysisPhase(IAnalyzerBase analyzer, IAnalyzerContext context, int current, int total);

	/**
	 * @param current 
	 *            the current progress
	 * @return
	 *            true unless analysis has been cancelled by the user 
	 */
	public abstract boolean notifyAnalysisProgress(IAnalyzerBase analyzer, IAnalyzerContext context, int current, int total);

}
