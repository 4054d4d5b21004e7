/*
 * Builds the header printed at the start of each analysis context. It prints the runtime ID taken
 * from the context, then embeds reports for the context's current image and process. It also
 * embeds a report for the parent runtime when that runtime is a JavaRuntime. The parent runtime is
 * captured in setParent, which has to run before produceReport.
 */
package com.ibm.dtfj.analyzer.helpers;

import com.ibm.dtfj.analyzer.base.SimpleAnalyzerBean;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.ext.IMessageLogger;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.runtime.ManagedRuntime;

/**
 * A header message displayed at the beginning of each context 
 * 
 */
public class OneContextHeader extends SimpleAnalyzerBean {
	/**
	 * The parent runtime stored by setParent; the assert expects it to be assigned only once per
	 * instance.
	 */
	private ManagedRuntime theRuntime;
	/**
	 * Return an instance of this analyzer bean, with parameters specified, 
	 * from the system instance cache
	 * @param context
	 * @return
	 */
	public static OneContextHeader getInstance(IAnalyzerContext context, ManagedRuntime parent) {
		return (OneContextHeader)getInstance(context, OneContextHeader.class.getName(), parent);
	}
	public void setParent(Object parent) {
		assert(theRuntime == null);
		super.setParent(parent);
		theRuntime = (ManagedRuntime)parent;
	}

	public IAnalysisReport produceReport() {
		IAnalysisReport out = allocateReport(null);
		out.printField("Now reporting on runtime",getContext().getCurrentRuntimeID());
		out.printLiteral("");
		printEmbeddedReport(out,"Image", OneImage.class.getName(), getContext().getCurrentImage(), "TAG_STANDOUT");
		printEmbeddedReport(out,"Process", OneImageProcess.class.getName(), getContext().getCurrentProcess(), "TAG_STANDOUT");
		JavaRuntime theJavaRuntime = null;
		// A ManagedRuntime that is not a JavaRuntime gets no embedded runtime report; a major tool
		// message is logged into the same report instead.
		if (theRuntime instanceof JavaRuntime) {
			theJavaRuntime = (JavaRuntime)theRuntime;
			printEmbeddedReport(out,"Java Runtime", OneJavaRuntime.class.getName(), theJavaRuntime, "TAG_STANDOUT");
		} else {
			logMessage(IMessageLogger.LEVEL_DBDA_TOOL_MAJOR,"Not a Java Runtime", (Object) null, out);
		}
		
		
		return out;
	}
}
