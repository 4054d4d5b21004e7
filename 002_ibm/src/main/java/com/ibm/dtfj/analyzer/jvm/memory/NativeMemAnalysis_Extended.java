/*
 * Runs the native memory analysis in NativeMemAnalysis_Common with every option enabled except
 * printinvalidreferences. Invalid references are still checked but not listed. The options are
 * pushed around the base produceReport call and popped in a finally block, so they do not carry
 * over to other reports.
 */
package com.ibm.dtfj.analyzer.jvm.memory;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IReportOptions;
import com.ibm.dtfj.analyzer.util.LongTextFormatter;

/**
 * Same as NativeMemAnalysis_Fast except that we enable some things 
 */
public class NativeMemAnalysis_Extended extends NativeMemAnalysis_Common {

	public NativeMemAnalysis_Extended() {
		super();
	}

	@Override
	public String getShortDescription() {
		return getString("NativeMemAnalysis_Extended.ShordDesc");
	}

	@Override
	public boolean isPrimaryAnalyzer() {
		return true;
	}

	@Override
	public String getLongDescription() {
		LongTextFormatter txt = new LongTextFormatter(this);
		// The short description is passed in already translated, while the later paragraphs are
		// passed as keys.
		txt.addTranslatedParagraph(getShortDescription(), 0);
		txt.addTranslatedParagraph(getString("NativeMemAnalysis_Extended.LongDesc_Base_version") + getVersion(), 0);
		txt.addParagraph("NativeMemAnalysis_Extended.LongDesc_Line1", 0);
		txt.addParagraph("NativeMemAnalysis_Extended.LongDesc_summary_memory_usage", 7);
		txt.addParagraph("NativeMemAnalysis_Extended.LongDesc_memory_segments", 7);
		txt.addParagraph("NativeMemAnalysis_Extended.LongDesc_regions", 7);
		txt.addParagraph("NativeMemAnalysis_Extended.LongDesc_native_objects", 7);
		txt.addParagraph("NativeMemAnalysis_Extended.LongDesc_native_pointers", 7);
		return txt.toString();
	}

	@Override
	public IAnalysisReport produceReport() {
		IReportOptions options = allocateReportOptions();
		String baseClass = NativeMemAnalysis_Common.class.getName();
		options.setOption(baseClass + ".libraries=enabled");
		options.setOption(baseClass + ".heaps=enabled");
		options.setOption(baseClass + ".javathreads=enabled");
		options.setOption(baseClass + ".nativethreads=enabled");
		options.setOption(baseClass + ".compiled=enabled");
		options.setOption(baseClass + ".listsections=enabled");
		options.setOption(baseClass + ".checkreferences=enabled");
		// The only setting that differs from NativeMemAnalysis_CheckPointers: checkreferences
		// stays on but the invalid references are not printed.
		options.setOption(baseClass + ".printinvalidreferences=disabled");
		options.setOption(baseClass + ".bytecodes=enabled");
		options.setOption(baseClass + ".classes=enabled");
		options.setOption(baseClass + ".nativeobjects=enabled");
		options.setOption(baseClass + ".nativepointers=enabled");
		try {
			// Options are pushed before the base report runs and popped in finally, even if it
			// throws.
			options.push();
			return super.produceReport();
		} finally {
			options.pop();
		}
	}
	

}
