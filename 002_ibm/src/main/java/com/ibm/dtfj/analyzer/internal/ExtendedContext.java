package com.ibm.dtfj.analyzer.internal;

import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.internal.interfaces.ISecondaryContext;
import com.ibm.dtfj.image.ImageAddressSpace;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.runtime.ManagedRuntime;

/**
 * Analyzer context that holds one extra IAnalyzerContext beside the state passed to
 * AnalyzerContext. The secondary starts as null and is only stored and returned by the accessors;
 * this class never uses it itself.
 */
public class ExtendedContext extends AnalyzerContext implements ISecondaryContext {
	private IAnalyzerContext secondary;


	public ExtendedContext(String fileName, ImageContext image,
			ImageAddressSpace space, ImageProcess process,
			ManagedRuntime runtime) {
		super(fileName, image, space, process, runtime);
	}
	/**
	 * get secondary context
	 * 
	 * @return secondary context
	 */
	public IAnalyzerContext getSecondaryContext() {
		return secondary;
	}
	/**
	 * set secondary context
	 * 
	 * @param secondaryContext
	 */
	public void setSecondaryContext( IAnalyzerContext secondaryContext) {
		secondary = secondaryContext;
	}
}
