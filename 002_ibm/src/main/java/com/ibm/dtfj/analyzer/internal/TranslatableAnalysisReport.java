/*
 * Extends the simple report so that section titles, field names, literals, identifier titles and
 * nested-report titles pass through a message translator before being written. Messages and hex
 * field names are forwarded unchanged. Without a translator every value goes through as given.
 */
package com.ibm.dtfj.analyzer.internal;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerBase;
import com.ibm.dtfj.analyzer.internal.analysisreport.SimpleAnalysisReport;
import com.ibm.dtfj.analyzer.util.TranslatableMessageLogger;

import java.util.logging.Logger;

public class TranslatableAnalysisReport extends SimpleAnalysisReport {
	TranslatableMessageLogger tran;

	public TranslatableAnalysisReport(IAnalyzerBase analyzer, String analyzerName, String analyzerVersion,
			Logger logger, Object refKey) {
		// Both branches pass analyzerName, so the analyzer argument only matters for picking the
		// translator below.
		super((analyzer!=null?analyzerName:analyzerName), analyzerVersion, logger, refKey);
		// An analyzer that is not a TranslatableMessageLogger, including null, leaves tran null
		// and turns translation off.
		if (analyzer instanceof TranslatableMessageLogger) {
			this.tran = (TranslatableMessageLogger)analyzer;
		}
	}
	

	public TranslatableAnalysisReport(TranslatableMessageLogger tranLog, String analyzerName, String analyzerVersion,
			Logger logger, Object refKey) {
		super(analyzerName, analyzerVersion, logger, refKey);
		this.tran = tranLog;
	}

	private String translate(String name) {
		// Null, empty and blank text is passed through untouched; for example "  " is never looked
		// up.
		if (tran!=null && name!=null && name.trim().length()!=0) {
			name = tran.getString(name);
		}
		return name;
	}

	public int startSection(String name, String msgId) {
		return super.startSection(translate(name), msgId);
	}
	
	public void printField(String name, String value, String msgId, String details) {
		// Only the name is translated; value, message id and details keep their text.
		super.printField(translate(name), value, msgId, details);
	}

	public void printFieldHex(String name, long value) {
		super.printFieldHex(name, value);
	}
	
	public void printMessage(String value, String msgId) {
		super.printMessage(value, msgId);
	}
	
	public void printLiteral(String value) {
		super.printLiteral(translate(value));
	}
	
	public void printIdent(String name, Object refKey) {
		super.printIdent(translate(name), refKey);
	}
	
	public void printReport(String title, IAnalysisReport report, String msgId) {
		super.printReport(translate(title), report, msgId);
	}
	
	
	
}
