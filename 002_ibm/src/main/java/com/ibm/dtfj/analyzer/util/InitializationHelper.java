package com.ibm.dtfj.analyzer.util;

import com.ibm.dtfj.analyzer.base.SimpleAnalyzerBean;
import com.ibm.dtfj.image.DTFJException;

import java.util.logging.Level;

/**
 * Use Template Method in conjunction with this class to avoid repeating
 * initialization code. This makes the logic of: (1) test for already
 * initialized, (2) call the appropriate initialization method(s) and 
 * (3) mark that the relevant data has been collected. Subclasses should
 * implement the method <code>initialize</code>, which will be 
 * delegated to by the <code>checkInitialization</code> template method. 
 */
public abstract class InitializationHelper {
	private SimpleAnalyzerBean analyzer;
	private boolean initialized = false;
	private DTFJException initializationProblem = null;
	
	public InitializationHelper(SimpleAnalyzerBean analyzer) {
		this.analyzer = analyzer;
	}
	
	public boolean isInitialized() {
		return initialized;
	}
	
	/**
	 * A recorded failure is rethrown on every call without retrying initialize. After a success,
	 * initialize does not run again until setUnInitialized. Unchecked exceptions are not recorded,
	 * so the next call retries.
	 */
	public void checkInitialization() throws DTFJException {
		if (initializationProblem != null) {
			throw initializationProblem;
		}
		if (initialized) return;
		try {
			initialize();
			// If there is no problem initializing...
			setInitialized();
		} catch(DTFJException e) {
			// If there was a forseeable problem during initialization...
			setInitializationException(e);
			// ...Finish by throwing the recorded exception
			throw initializationProblem;
		}
	}
	
	public void setInitialized() {
		// Keeps a recorded failure sticky: success cannot be marked over it.
		if (initializationProblem != null) { // Paranoia
			return;
		}
		initialized = true;
	}
	
	/**
	 * Clears both fields so the next checkInitialization reruns initialize.
	 */
	public void setUnInitialized() {
		initialized = false;
		initializationProblem = null;
	}
	
	/**
	 * Whenever there is a problem while initializing, this method should
	 * be called.
	 * @param e
	 */
	public void setInitializationException(DTFJException e) {
		analyzer.logMessage(Level.WARNING, "", e, null);
		initializationProblem = e;
		// The helper is marked initialized even on failure, so isInitialized returns true after a
		// failed attempt. Only checkInitialization reveals the failure.
		initialized = true;
	}
	
	/**
	 * Subclasses should override this method to do their initialization,
	 * allowing for the template method <code>checkInitialization</code> do the boiler
	 * plate code.
	 * @throws DTFJException
	 */
	public abstract void initialize() throws DTFJException;
	
}
