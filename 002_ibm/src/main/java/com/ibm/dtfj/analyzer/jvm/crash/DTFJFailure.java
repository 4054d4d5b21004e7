package com.ibm.dtfj.analyzer.jvm.crash;

import com.ibm.dtfj.analyzer.base.AnalyzerBase;
import com.ibm.dtfj.analyzer.ext.IAnalyze;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.ImageProcess;

import java.util.Vector;

/**
 * This class will extract information about how the process terminated,
 * reporting the signal name and signal number of the current process.
 */
public class DTFJFailure extends AnalyzerBase implements IAnalyze {

	private static String[] analysisRules = new String[] {
		"signalName \t\t? TRUE",
		"signalNumber \t\t>  0 TRUE",
	};

	/**
	 * Constructor
	 */
	public DTFJFailure() {
		defineRule("default", analysisRules); //$NON-NLS-1$
	}

	/**
	 * Returns the short description for the module
	 * @return		the context-specific short description
	 */
	@Override
	public String getShortDescription() {
		return getString("DBDA_DTFJFailure_shortDescription");
	}

	/**
	 * Call this to do the analysis
	 */
	@Override
	public String[] doAnalysis() {
		// Findings are collected in a Vector and copied into an array of exactly the final size.
		Vector v = new Vector();
		analyzeProcess(getContext().getCurrentProcess(), v);
		String [] ret = new String[v.size()];
		v.toArray(ret);
		return ret;
	}

	/**
	 * Find out how the process failed. 
	 * @param proc the process being analyzed
	 * @param v a list of strings giving details of the failure
	 */
	private void analyzeProcess(Object proc, Vector v) {
		// Anything other than an ImageProcess, including null, is reported as a type error and
		// yields an empty result.
		if (proc instanceof ImageProcess) {
			ImageProcess p = (ImageProcess) proc;
			try {
				String signame = p.getSignalName();
				// A null signal name is omitted silently here, with no error logged.
				if (signame != null) {
					v.add(new String("signalName=" + signame)); //$NON-NLS-1$
				}
			} catch (DTFJException e) {
				// no signal information available
			} catch (NullPointerException e) {
				handleError("NullPointerException thrown in getSignalName", e); //$NON-NLS-1$
			}
			// A separate try lets the number still be read when reading the name failed.
			try {
				int signum = p.getSignalNumber();
				// A signal number of 0 is taken as no signal.
				if (signum != 0) {
					v.add(new String("signalNumber=" + signum)); //$NON-NLS-1$
				}
			} catch (DTFJException e) {
				// no signal information available
			}
		} else {
			handleTypeError("Not an image process", proc); //$NON-NLS-1$
		}
	}
}
