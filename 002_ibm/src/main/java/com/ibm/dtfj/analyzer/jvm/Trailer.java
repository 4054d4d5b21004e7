/*
 * Produces an "Analysis Statistics" report from the analyzer context and copies the same text to
 * the context's logger at info level. Statistics are generated only when the context is an
 * AnalyzerContext. Image statistics follow in a second section when the context attributes contain
 * "Last Context". The text sent to the logger comes from the report's formatted lines when the
 * report is IFormattable, and from toString otherwise.
 */
package com.ibm.dtfj.analyzer.jvm;

import com.ibm.dtfj.analyzer.base.AnalyzerBase;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.ext.IReport;
import com.ibm.dtfj.analyzer.internal.AnalyzerContext;
import com.ibm.dtfj.analyzer.internal.interfaces.IFormattable;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

/**
 * This analyzer reports the analysis statistics at the end of an analysis
 * and also writes them to the logger.
 */
public class Trailer extends AnalyzerBase implements IReport {
  /**
   * Registers the rule "default" with the empty rule list below.
   */
  public Trailer() {
    defineRule("default",analysisRules);
  }
  
  private static final String[] analysisRules = new String[] {
  };
  
  public String getShortDescription() {
    return getString("DBDA_DTFJTrailer_shortDescription");
  }
  
  public String getVersion() {
    return "1.0.0.00";
  }
  
  /**
   * Build the statistics report and write it to the logger
   */
  public IAnalysisReport produceReport() {
    IAnalysisReport ret = allocateReport();
    
    ret.printLiteral("");
    ret.startSection("Analysis Statistics");
    IAnalyzerContext ctx = getContext();
    // Any other context type yields an empty statistics section.
    if (ctx instanceof AnalyzerContext) {
    	((AnalyzerContext)ctx).generateStatistics(ret);
    	List attrs = ctx.getContextAttributes();
    	// Closing the first section before opening the second keeps the two sections as siblings.
    	// The endSection after the if closes whichever one is open.
    	if (attrs.contains("Last Context")) {
    		ret.endSection();
    		ret.startSection("Analysis Image Statistics");
    		((AnalyzerContext)ctx).generateImageStatistics(ret);
    	}
    }
  	ret.endSection();
  	
  	if (ret instanceof IFormattable) {
    	String[] strings = ((IFormattable)ret).getStrings("");
    	StringWriter buf = new StringWriter();
    	PrintWriter w = new PrintWriter(buf);
    	// Writes one line per formatted string, so the logger receives a single multi-line
    	// message.
    	for (int i = 0; i < strings.length; i++) {
    		w.println(strings[i]);
    	}
    	getContext().getLogger().info(buf.toString());
    } else {
    	getContext().getLogger().info(ret.toString());
    }
    return ret;
  }
}
