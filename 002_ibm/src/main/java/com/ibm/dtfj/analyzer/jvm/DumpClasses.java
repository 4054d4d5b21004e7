/*
 * Reports the static fields of every loaded class whose canonical name fully matches a regular
 * expression taken from the runtime parameter "pattern". produceReport reads that parameter,
 * prints the info header, and calls printClasses, or logs an error instead when the parameter is
 * absent. printClasses walks the sorted class loader list from AllJavaClassLoaders, then each
 * loader's defined classes. For each match it adds one "Static fields" block for the class itself
 * and for each superclass up to the root.
 */
package com.ibm.dtfj.analyzer.jvm;

import com.ibm.dtfj.analyzer.base.SimpleAnalyzerBean;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.helpers.AllJavaClassLoaders;
import com.ibm.dtfj.analyzer.helpers.OneJavaClass;
import com.ibm.dtfj.analyzer.internal.ClassNameHelper;
import com.ibm.dtfj.analyzer.util.AnalyzerException;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaClassLoader;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DumpClasses extends SimpleAnalyzerBean
{
     public String getVersion() { return "0.0.1.20070725-EXPERIMENTAL(beta)"; }
     
     public String getShortDescription() { return getString("DumpClasses.ShortDesc"); }
     public String getLongDescription() { return getString("DumpClasses.LongDesc"); }
     public String[] getCategories() { return new String[] {this.getClass().getPackage().getName()}; }
     
     public boolean isPrimaryAnalyzer() { return true; }
     
     public void printClasses(IAnalysisReport out, String pattern) {
          // Allow slash-separated class names in the pattern
          pattern = pattern.replace("/", "\\.");
          // An invalid regular expression makes Pattern.compile throw PatternSyntaxException,
          // which is not caught here.
          Pattern p = Pattern.compile(pattern);
          // One Matcher is created up front and reset for each class name instead of being rebuilt
          // per class.
          Matcher m = p.matcher("");
          AllJavaClassLoaders ajc = AllJavaClassLoaders.getInstance(this.getContext(), this.getContext().getCurrentJavaRuntime());
          Iterator it = ajc.getSortedList(out);
          JavaClassLoader classloader;
          while ( (classloader =(JavaClassLoader) this.getNextValidObject(it, "JavaRuntime.getJavaClassLoaders", out)) != null) {
               Iterator it2 = classloader.getDefinedClasses();
               JavaClass cls;
               while ((cls = (JavaClass)this.getNextValidObject(it2, "JavaClassLoader.getDefinedClasses", out)) != null) {
                    try {
                         String clsname = ClassNameHelper.makeCanonicalName(cls.getName());
                         // matches() requires the whole name to match. So "String" does not select
                         // "java.lang.String", but ".*String" does.
                         if ( m.reset(clsname).matches())  {
                              // out2 gathers one nested report per class in the hierarchy. For
                              // java.lang.String that gives two blocks: String, then Object.
                              IAnalysisReport out2 = getContext().allocateReport("Class", "", cls);
                              // Report static fields of the class and all its superclasses
                              while (true) {
                                   IAnalysisReport out3 = getContext().allocateReport("Class", "", cls);
                                   OneJavaClass oj = OneJavaClass.getInstance(this.getContext(), cls);
                                   oj.printStaticFields(out3);
                                   out2.printReport("Static fields", out3);
                                   // Reusing cls for the superclass walk is harmless, because the
                                   // outer loop assigns the next defined class before using it
                                   // again.
                                   cls = cls.getSuperclass();
                                   // getSuperclass returns null at the root class, which is what
                                   // ends the walk.
                                   if (cls == null) break;
                              }
                              out.printReport("Class", out2, "TAG_MAJORHEADING");
                         }
                    } catch (DTFJException e) {
                         // A DTFJException thrown while reading a name or superclass drops this
                         // class's whole block, because the printReport call above is skipped.
                         // Iteration then moves on to the next class.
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
               printClasses(out, pattern);
          } else {
               logExceptionMessage("", new AnalyzerException("pattern not specified"), out);
          }
          return out;
     }
     
}
