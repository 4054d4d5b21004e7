package com.ibm.dtfj.analyzer.helpers;

import com.ibm.dtfj.analyzer.base.SimpleAnalyzerBean;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaRuntime;

/**
 * Analyzer for <code>JavaRuntime</code> objects.
 */
public class OneJavaRuntime extends SimpleAnalyzerBean {


  private JavaRuntime theJavaRuntime;

  public static OneJavaRuntime getInstance(IAnalyzerContext context, JavaRuntime parent) {
    return (OneJavaRuntime)getInstance(context, OneJavaRuntime.class.getName(), parent);
  }

  /* AbstractAnalyzerBean overrides */

  public void setParent(Object parent) {
    assert theJavaRuntime == null;
    super.setParent(parent);
    theJavaRuntime = (JavaRuntime)parent;
    // TODO: lazy instanciate JavaRuntime
  }

  /**
   * The identity is "JavaVM@" followed by the JavaVM address. If that fails it is logged and the
   * version is still printed.
   */
  public IAnalysisReport produceReport() {
    IAnalysisReport out = allocateReport(theJavaRuntime);

    out.startIdentitySection();
    try {
      out.printLiteral("JavaVM@");
      out.printFieldHex("JavaVM",
        theJavaRuntime.getJavaVM().getAddress());
    } catch (DTFJException ex) {
      logExceptionMessage("JavaVM", ex, out);
    }
    out.endSection();

    try {
      out.printField("Java Version", theJavaRuntime.getVersion());
    } catch (DTFJException ex) {
      logExceptionMessage("Java Version", ex, out);
    }

    return out;
  }


  /**
   * Utility routine for textual reports.
   * @return return the value of getVersion() but with the line feeds adjusted for a nicer report
   */
  public String getFormattedVersionString() throws DTFJException {

      // Replace all occurrences of a newline char with a newline char followed by
      // whitespace so it all lines up when printed.

      String rawVersion = theJavaRuntime.getVersion();
      // The pattern "\n" matches each newline, and the replacement has no $ or backslash, so it is
      // inserted as written. For example "a\nb" becomes "a\n" followed by eight spaces and "b".
      final String cleanStr = rawVersion.replaceAll("\n", "\n        ");
      return cleanStr;
  }

}
