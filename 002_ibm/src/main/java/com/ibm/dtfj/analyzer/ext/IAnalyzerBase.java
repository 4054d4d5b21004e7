package com.ibm.dtfj.analyzer.ext;

/**
 * Base interface for analyzers. It permits the analyzer
 * type and context to be inferred.
 */
public interface IAnalyzerBase {

	/**
	 * SimpleAnalyzerBean makes both methods final, and its getContext returns null until
	 * setContext has been called.
	 */
	public void setContext(IAnalyzerContext context);

	public IAnalyzerContext getContext();

	/**
	 * Returns the name of the analyzer.
	 */
	public String getName();

	/**
	 * @return categories
	 */
	public String[] getCategories();

	/**
	 * @return version
	 */
	public String getVersion();

	/**
	 * @return short description
	 */
	public String getShortDescription();

	/**
	 * @return long description
	 */
	public String getLongDescription();
	
	/** 
	 * Returns the caching priority of this bean.
	 */
	
	public int getCachingPriority();

	/** Indicates whether the bean is a primary (top level) analyzer.
	 */
	public boolean isPrimaryAnalyzer();

}
