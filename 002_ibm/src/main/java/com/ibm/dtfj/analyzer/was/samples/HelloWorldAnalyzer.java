package com.ibm.dtfj.analyzer.was.samples;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IReport;
import com.ibm.dtfj.analyzer.was.base.WASAnalyzerBase;

public class HelloWorldAnalyzer extends WASAnalyzerBase implements IReport {
	public IAnalysisReport produceReport() {
		// This is the minimal report: one literal line, with no sections to open or close.
		IAnalysisReport out = allocateReport(null);
		
		out.printLiteral("Hello World");
		
		return out;
	}
}
