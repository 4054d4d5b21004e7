/*
 * Hands report production for a Java monitor to a delegate analyzer loaded from the dtfj10
 * package. setParent loads that delegate only when it runs on this exact class, and produceReport
 * returns the delegate's report.
 */
package com.ibm.dtfj.analyzer.helpers;

import com.ibm.dtfj.analyzer.base.SimpleAnalyzerBean;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.java.JavaMonitor;

public class OneJavaMonitor extends SimpleAnalyzerBean {


  public static OneJavaMonitor getInstance(IAnalyzerContext context,
      JavaMonitor parent) {
    return (OneJavaMonitor) getInstance(context, OneJavaMonitor.class.getName(),
        parent);
  }

  // TODO: split the class in two ?
  private OneJavaMonitor delegate = null; /* generic class is used as a tag */

  /* AbstractAnalyzerBean overrides */

  public void setParent(Object parent) {
    super.setParent(parent);
    // The exact-class check keeps the loaded delegate, whose class differs, from loading yet
    // another delegate if it runs this method.
    if (this.getClass().equals(OneJavaMonitor.class)) {
      delegate = (OneJavaMonitor) getContext().loadAnalyzer(
          com.ibm.dtfj.analyzer.helpers.dtfj10.OneJavaMonitor.class.getName(),
          parent);
    }
  }

  public IAnalysisReport produceReport() {
    return delegate.produceReport();
  }

}
