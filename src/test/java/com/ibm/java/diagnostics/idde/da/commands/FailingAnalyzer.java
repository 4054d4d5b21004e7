package com.ibm.java.diagnostics.idde.da.commands;

import com.ibm.dtfj.analyzer.base.AnalyzerBase;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IReport;

/**
 * Test analyzer that fails where the analyzer framework lets the failure through: it cannot tell its version.
 */
public class FailingAnalyzer extends AnalyzerBase implements IReport {

	public String getShortDescription() {
		return "fails on purpose";
	}

	public String getVersion() {
		throw new IllegalStateException("no version");
	}

	public IAnalysisReport produceReport() {
		return null;
	}
}
