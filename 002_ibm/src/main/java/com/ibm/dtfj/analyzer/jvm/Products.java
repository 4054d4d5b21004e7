/*
 * Collects product names from the classes in the current Java runtime. For each class defined by
 * each class loader whose canonical name starts with com.ibm., the package segment right after
 * that prefix is recorded once. doAnalysis fills the shared prd vector on its first call, sorts it
 * and returns it as an array, and produceReport calls doAnalysis and prints each name in a
 * verbatim section. Entries that are not loaders or classes, and corrupt names, go to the
 * inherited error handlers and are skipped.
 */
package com.ibm.dtfj.analyzer.jvm;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyze;
import com.ibm.dtfj.analyzer.helpers.OneJavaClass;
import com.ibm.dtfj.analyzer.util.UnexpectedNullException;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaClassLoader;
import com.ibm.dtfj.java.JavaRuntime;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Provide a list of products, taken from the package name following
 * "com.ibm." of each class defined by the class loaders.
 */

public class Products extends Print implements IAnalyze {
  private static String[] websphere = {
    "websphere\t\t? \t\tTRUE" };

  private static String[] mq = {
    "mq\t\t\t\t? \t\tTRUE" };

  /**
   * Holds distinct product strings; it is null until the first doAnalysis, and later calls reuse
   * it without walking the loaders again.
   */
  Vector prd;

  public Products() {
    // define rule counter values
    defineRule("websphere", websphere);
    defineRule("mq", mq);
  }

  public String[] doAnalysis() {
    String[] ret = new String[0];
    if (prd == null) {
      prd = new Vector();
      // The report argument is null here; addNewClass never uses it.
      analyzeClassLoaders(getContext().getCurrentJavaRuntime(), null);
    }
    Collections.sort(prd);
    ret = (String[])prd.toArray(ret);
    return ret;
  }

  /**
   *  Provide a short description
   */
  public String getShortDescription() {
    return getString("DBDA_Products_shortDescription");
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
    String[] ret = doAnalysis();
    report.startSection("Products");
    for (int i = 0; i < ret.length; i++) {
      report.startFormatSection("FORMAT_VERBATIM");
      report.printField("product", ret[i]);
      report.endSection();
      report.printLiteral("");
    }
    report.endSection();
    return report;
  }

  private void analyzeClassLoaders(JavaRuntime jr, IAnalysisReport r) {
    try {
      Iterator it = buildSafeIterator(jr.getJavaClassLoaders());
      while (it.hasNext()) {
        Object loader = it.next();
        analyzeJavaClassLoader(loader, r);
      }
    } catch (NoSuchElementException e) {
      handleError("no class loader", e);
    }
  }

  void analyzeJavaClassLoader(Object loader, IAnalysisReport r) {
    if (loader instanceof JavaClassLoader) {
      JavaClassLoader l = (JavaClassLoader)loader;
      Iterator it = buildSafeIterator(l.getDefinedClasses());
      while (it.hasNext()) {
        Object cls = it.next();
        if (cls instanceof JavaClass) {
          addNewClass((JavaClass)cls, r);
        }
        else {
          handleTypeError("Not a Java class", cls);
        }
      }
    }
    else {
      handleTypeError("Not a Java classloader", loader);
    }
  }

  void addNewClass(JavaClass cls, IAnalysisReport r) {
    try {
      String name = OneJavaClass.makeCanonicalName(cls.getName());
      // A null canonical name is reported as an UnexpectedNullException and the class is skipped.
      if (name == null) {
        UnexpectedNullException e = new UnexpectedNullException();
        handleError("getName returned null", e);
        return;
      }
      // "com.ibm." is 8 characters, so the search for the next dot starts at index 8. Example:
      // com.ibm.ws.Foo gives end 10 and product "ws"; com.ibm.Foo has no further dot, so end
      // becomes the name length and the product is "Foo". Repeats are dropped by the contains
      // check.
      if (name.startsWith("com.ibm.")) {
        int end = name.indexOf('.', 8);
        if (end == -1) end = name.length();
        String temp = name.substring(8, end);
        if (!prd.contains(temp)) {
          prd.add(temp);
        }
      }
    } catch (CorruptDataException e) {
      handleError("Class name", e);
    }
  }

}
