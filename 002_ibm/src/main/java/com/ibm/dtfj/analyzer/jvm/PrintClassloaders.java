/*
 * Reports the class loaders of the current Java runtime and supplies counters for rule checks.
 * produceReport lists each loader in a "Class loaders" section through the inherited
 * showJavaClassLoader, while doAnalysis returns an error total and a loader count as key=value
 * strings. Both walk jr.getJavaClassLoaders() through buildSafeIterator and hand any
 * NoSuchElementException to handleError.
 */
package com.ibm.dtfj.analyzer.jvm;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyze;
import com.ibm.dtfj.java.JavaRuntime;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 *  Print all classloaders.
 */
public class PrintClassloaders extends Print implements IAnalyze {

  /**
   * The rule lines name the same errors and classLoaders keys that doAnalysis emits; the two rules
   * differ only in the loader threshold.
   */
  private static String[] above10 = {
  "errors\t\t\t> 0\t\tERROR",
  "classLoaders\t> 10\tTRUE" };

  private static String[] above100 = {
  "errors\t\t\t> 0\tERROR",
  "classLoaders\t> 100\tTRUE" };



  public PrintClassloaders() {
    // define rule counter values
    defineRule("above10", above10);
    defineRule("above100", above100);
  }

  /**
   * Returns exactly two entries, errors first; the error total is read before the loaders are
   * counted, giving for example "errors=0" and "classLoaders=12".
   */
  public String[] doAnalysis() {
    String[] ret = new String[2];
    ret[0] = "errors=" + getTotalErrors();
    ret[1] = "classLoaders=" + countLoaders(getContext().getCurrentJavaRuntime());
    return ret;
  }

  /**
   *  Provide a short description
   */
  public String getShortDescription() {
    return getString("DBDA_PrintClassloaders_shortDescription");
  }
  /**
   *  Provide a version for this analysis
   */
  public String getVersion() {
    return "1.0.0.00";
  }
  /**
   *  Run the report
   */
  public IAnalysisReport produceReport() {
    IAnalysisReport report = allocateReport();
    showClassLoaders(getContext().getCurrentJavaRuntime(), report);
    return report;
  }

  /**
   * Steps the iterator without using its elements; if a NoSuchElementException ends the walk, the
   * loaders counted so far are returned.
   */
  private int countLoaders(JavaRuntime jr) {
    int count = 0;
    try {
      Iterator it = buildSafeIterator(jr.getJavaClassLoaders());
      while (it.hasNext()) {
        it.next();
        count++;
      }
    } catch (NoSuchElementException e) {
      handleError("no class loader", e);
    }
    return count;
  }

  private void showClassLoaders(JavaRuntime jr,
                                IAnalysisReport r) {
    try {
      r.startSection("Class loaders");
      Iterator it = buildSafeIterator(jr.getJavaClassLoaders());
      while (it.hasNext()) {
        Object loader = it.next();
        showJavaClassLoader(loader, r);
      }
      r.endSection();
    } catch (NoSuchElementException e) {
      handleError("no class loader", e);
    }
  }

}
