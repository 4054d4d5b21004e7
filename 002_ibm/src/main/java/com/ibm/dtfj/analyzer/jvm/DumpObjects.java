/*
 * Prints a OneJavaObject report for every heap object whose class's canonical name fully matches
 * the regular expression in the runtime parameter "pattern". It walks every heap of the current
 * Java runtime, and within each heap every object, testing each class name with one reused
 * Matcher. Without the parameter, the report holds only the header and a logged error.
 */
package com.ibm.dtfj.analyzer.jvm;

import com.ibm.dtfj.analyzer.base.SimpleAnalyzerBean;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.helpers.OneJavaObject;
import com.ibm.dtfj.analyzer.internal.ClassNameHelper;
import com.ibm.dtfj.analyzer.util.AnalyzerException;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.java.JavaObject;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DumpObjects extends SimpleAnalyzerBean
{
     public String getVersion() { return "0.0.1.20071102-EXPERIMENTAL(beta)"; }
     
     public String getShortDescription() { return getString("DumpObjects.ShortDesc"); }
     public String getLongDescription() { return getString("DumpObjects.LongDesc"); }
     public String[] getCategories() { return new String[] {this.getClass().getPackage().getName()}; }
     
     public boolean isPrimaryAnalyzer() { return true; }
     
     public void printObjects(IAnalysisReport out, String pattern) {
          // Allow slash-separated class names in the pattern
          pattern = pattern.replace("/", "\\.");
          Pattern p = Pattern.compile(pattern);
          Matcher m = p.matcher("");
          Iterator ith = this.getContext().getCurrentJavaRuntime().getHeaps();
          JavaHeap heap;
          while ((heap = (JavaHeap)this.getNextValidObject(ith, "JavaRuntime.getHeaps", out)) != null) {
	          Iterator ito = heap.getObjects();
	          JavaObject obj;
	          while ((obj = (JavaObject)this.getNextValidObject(ito, "JavaHeap.getObjects", out)) != null) {
	               try {
	                    String clsname = ClassNameHelper.makeCanonicalName(obj.getJavaClass().getName());
	                    // The whole canonical name must match, so "java/util/.*Map" selects
	                    // "java.util.HashMap" but not a class nested more deeply under a prefix.
	                    if ( m.reset(clsname).matches())  {
	                    	printEmbeddedReport(out, "Object", OneJavaObject.class.getName(), obj, null);
	                    }
	               } catch (DTFJException e) {
	                    // A failure to read one object's class is logged and the scan continues
	                    // with the next object on the same heap.
	                    logExceptionMessage("Class", e, out);
	               }               
	          }
          }
     }

     
     public IAnalysisReport produceReport() {
          String pattern = this.getContext().getRuntimeParameters().getValue("pattern", null);
          IAnalysisReport out = allocateReport(null);
          printReportInfoHeader(out);
          if (pattern != null) {
               printObjects(out, pattern);
          } else {
               logExceptionMessage("", new AnalyzerException("pattern not specified"), out);
          }
          return out;
     }
     
}
