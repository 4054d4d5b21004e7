/*
 * Runs the native memory analysis in NativeMemAnalysis_Common with only libraries, heaps, Java
 * threads, native threads and compiled code enabled. The seven detailed options are disabled:
 * section listing, reference checks and their printing, bytecodes, classes, native objects and
 * native pointers. The options are pushed around the base produceReport call and popped in a
 * finally block.
 */
package com.ibm.dtfj.analyzer.jvm.memory;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IReportOptions;
import com.ibm.dtfj.analyzer.util.LongTextFormatter;

/**
 * Fast analyzer with the detailed checks disabled
 */
public class NativeMemAnalysis_Fast extends NativeMemAnalysis_Common {

	public NativeMemAnalysis_Fast() {
		super();
	}

	@Override
	public String getShortDescription() {
		return getString("NativeMemAnalysis_Fast.ShortDesc");
	}

	@Override
	public boolean isPrimaryAnalyzer() {
		return true;
	}

	@Override
	public String getLongDescription() {
		LongTextFormatter txt = new LongTextFormatter(this);
		txt.addTranslatedParagraph(getShortDescription(), 0);
		txt.addTranslatedParagraph(getString("NativeMemAnalysis_Fast.LongDesc_Base_version") + getVersion(), 0);
		txt.addParagraph("NativeMemAnalysis_Fast.LongDesc_Line1", 0);
		txt.addParagraph("NativeMemAnalysis_Fast.LongDesc_Line2", 0);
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
		// From here on, every option is disabled, which is what separates this analyzer from
		// Extended.
		options.setOption(baseClass + ".listsections=disabled");
		options.setOption(baseClass + ".checkreferences=disabled");
		options.setOption(baseClass + ".printinvalidreferences=disabled");
		options.setOption(baseClass + ".bytecodes=disabled");
		options.setOption(baseClass + ".classes=disabled");
		options.setOption(baseClass + ".nativeobjects=disabled");
		options.setOption(baseClass + ".nativepointers=disabled");
		try {
			// Pushed before the base report runs; the finally pop keeps these disabled settings
			// from carrying over to later reports.
			options.push();
			return super.produceReport();
		} finally {
			options.pop();
		}
	}
}
