package com.ibm.dtfj.analyzer.ext;

import com.ibm.dtfj.analyzer.util.RuntimeParameters;
import com.ibm.dtfj.image.Image;
import com.ibm.dtfj.image.ImageAddressSpace;
import com.ibm.dtfj.image.ImageFactory;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.runtime.ManagedRuntime;

import java.util.List;
import java.util.logging.Logger;

/**
 * A context is also the message logger for the beans that run in it. SimpleAnalyzerBean.getLogger
 * delegates to getLogger here.
 */
public interface IAnalyzerContext extends IMessageLogger {
	
	/**
	 * This is the context's own version, separate from each bean's getVersion.
	 */
	String getVersion();

	/**
	 * Gets the current Image for the loaded dump.
	 */
	public Image getCurrentImage();
	/**
	 * Gets the current ImageFactory for the loaded dump.
	 */
	public ImageFactory getCurrentImageFactory();
	/**
	 * Gets the current address space.
	 */
	public ImageAddressSpace getCurrentAddressSpace();
	/**
	 * Gets the current process.
	 */
	public ImageProcess getCurrentProcess();
	/**
	 * Gets the current runtime.
	 */
	public ManagedRuntime getCurrentRuntime();
	/**
	 * Gets the current Java runtime.
	 */
	public JavaRuntime getCurrentJavaRuntime();
	
	/**
	 * Gets the current runtime ID.
	 */
	public String getCurrentRuntimeID();
	/**
	 * Returns another context, not an analyzer bean, keyed by an ID such as getCurrentRuntimeID
	 * returns.
	 */
	public IAnalyzerContext getAnalyzerForRuntimeID(String runtimeID);

	
	public String getCurrentDumpName();
	
	/**
	 * Loads an analyzer bean.
	 * 
	 * @param analyzerName
	 * 
	 */
	public IAnalyzerBase loadAnalyzer(String analyzerName); 
	
	/**
	 * Loads an analyzer bean and associates it with a parent object.
	 */
	public IAnalyzerBase loadAnalyzer(String analyzerName, Object refKey);
	

	/** Performs a nominated analyzer's analysis phase.
	 * 
	 * @return List of outcomes.
	 */
	public String[] doAnalysis(String analyzerName);
	
	/**
	 * Examines the state of an analyzer as a result of a prior analysis case.
	 */
	public int analyzeResponse(String analyzerName, String[] cases, String response);

	/**
	 * Produces a list of outcomes available from the analyzer
	 * loaded for the supplied name.
	 * 
	 * @param analyzerName A value that can be passed to {@code loadAnalyzer}.
	 */
	public String[] listRules(String analyzerName);

	
	/**
	 * Produces a report pertaining to results of the indicated analysis cases supplied.
	 * 
	 * @param analyzerName 
	 * 
	 * @param cases A string array containing the analysis cases supplied to
	 * {@code doAnalysis} to which the report is to apply
	 * 
	 */
	public IAnalysisReport produceReport(String analyzerName, String[] cases, String format, int omit);
	
	/**
	 * Produces a report using all results of the indicated analysis.
	 * @param analyzerName 
	 */
	public IAnalysisReport produceReport(String analyzerName);

	
	/**
	 * Sends output from an analyzer bean to the appropriate output
	 * stream.
	 */
	public void outputMessage(String message);

	/* ****************************************************************
	 * Logging support for analyzer plugins
	 **************************************************************** */
	
	public Logger getLogger();
	
	
	/** 
	 * Allocates an IAnalysisReport  for use by the caller.
	 * 
	 * @param title The report title
	 * 
	 */
	public IAnalysisReport allocateReport(String title, String oneLineSummary);
	
	/** 
	 * Allocates an IAnalysisReport  for use by the caller.
	 * 
	 * @param title The report title
	 * 
	 * @param refKey Object to which the report is attached.
	 * 
	 */
	public IAnalysisReport allocateReport(String title, String oneLineSummary, Object refKey);


	public void setContextAttribute(int attr, String value);
	
	public RuntimeParameters getRuntimeParameters();

	/**
	 * This is a raw List, and its element type is not declared here.
	 */
	public List getContextAttributes();	
	
	/**
	 * @param analyzer 
	 *            the analyzer that is currently running
	 * @param current
	 *            the current phase
	 * @param total
	 *            total number of phases
	 */
	public void notifyAnalysisPhase(IAnalyzerBase analyzer, int current, int total);
	
	/**
	 * Reports the progress of the given analyzer.
	 */
	public boolean notifyAnalysisProgress(IAnalyzerBase analyzer, int current, int i);

}
