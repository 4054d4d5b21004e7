/*
 * Produces a text report for one Java heap and adds up the sizes of its memory sections. setParent
 * must run first, because it stores the heap that produceReport and getMemorySize read.
 * produceReport writes the heap name as identity and runs the "before" extensions. It then lists
 * the heap sections and, if the object options allow, embeds a OneJavaObject report for each
 * object up to a count limit, ending with the "after" extensions. The options are one static set
 * shared by every instance, and declareExtensions registers the two extension point names that
 * produceReport processes.
 */
package com.ibm.dtfj.analyzer.helpers;

import com.ibm.dtfj.analyzer.base.SimpleAnalyzerBean;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.ext.IDeclareExtensions;
import com.ibm.dtfj.analyzer.ext.IReportOptions;
import com.ibm.dtfj.analyzer.internal.reportextensions.SimpleExtensionRegistry;
import com.ibm.dtfj.analyzer.util.UnexpectedNullException;
import com.ibm.dtfj.image.ImageSection;
import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.java.JavaObject;

import java.util.Iterator;

public class OneJavaHeap extends SimpleAnalyzerBean implements
    IDeclareExtensions {


  /**
   * The heap bound by setParent, which every report and size query reads.
   */
  private JavaHeap theJavaHeap;


  /**
   * Casts the bean that the shared getInstance lookup returns for this class name and heap.
   */
  public static OneJavaHeap getInstance(IAnalyzerContext context,
      JavaHeap parent) {
    return (OneJavaHeap) getInstance(context, OneJavaHeap.class.getName(),
        parent);
  }

  /* AbstractAnalyzerBean overrides */

  public void setParent(Object parent) {
    // When assertions are enabled, this checks that a bean is bound to one heap only.
    assert theJavaHeap == null;
    super.setParent(parent);
    theJavaHeap = (JavaHeap) parent;
  }

  /**
   * Static, so the declarations in the block below happen once and are shared by every instance.
   */
  private static IReportOptions localOptions = allocateReportOptions();

  static {
    localOptions.declareOption(OneJavaHeap.class.getName() + ".sections",
        "enabled", "");
    localOptions.declareOption(OneJavaHeap.class.getName() + ".objects",
        "disabled", "");
    localOptions.declareOption(OneJavaHeap.class.getName() + ".objects.details",
        "disabled", "");
    localOptions.declareOption(OneJavaHeap.class.getName()
        + ".objects.contents", "disabled", "");
    // The object limit is stored as a string and parsed with Integer.parseInt in produceReport, so
    // a non-numeric value there throws NumberFormatException.
    localOptions.declareOption(
        OneJavaHeap.class.getName() + ".objects.maxcount", "10",
        // TODO: should there be an option for unlimited?
        "");
  }

  public IAnalysisReport produceReport() {
    IAnalysisReport out = allocateReport(theJavaHeap);
    out.startIdentitySection();
    out.printField("Name", theJavaHeap.getName());
    out.endSection();

    // Runs the extensions registered under the ".ep.before" name after the identity section and
    // before sections and objects.
    getReportExtensionHelper().processReportExtensions(
        OneJavaHeap.class.getName() + ".ep.before", getContext(), theJavaHeap,
        out);

    // A fresh option set that carries only the OneJavaObject flags chosen below into each embedded
    // object report.
    IReportOptions subOptions = allocateReportOptions();

    // Contents

    if (localOptions.checkGlobalOption(OneJavaHeap.class.getName() + ".sections"
        // * TODO: Revisit this decision. There must be at least one heap
        // section! If none, that would surely indicate an error which should be
        // marked in the report.
        , true)) {
      ImageSection s;
      // An absent or empty iterator is logged as an unexpected null instead of silently printing
      // nothing.
      Iterator it = theJavaHeap.getSections();
      // A heap without sections is reported as an error
      if (it == null || !it.hasNext()) {
        logExceptionMessage("Memory Layout", new UnexpectedNullException(), out);
      } else {
        // The loop stops at the first null that getNextValidObject returns.
        while ((s = (ImageSection) getNextValidObject(it, "Heap Sections", out)) != null) {
          out.printIdent("Memory Layout", s);
        }
      }
    }

    boolean includeObjects = localOptions.checkGlobalOption(OneJavaHeap.class
        .getName() + ".objects",
        // TODO: Revisit default
        true);
    boolean includeObjectDetails = localOptions
        .checkGlobalOption(OneJavaHeap.class.getName() + ".objects.details",
            // TODO: Revisit default
            true);
    boolean includeObjectContents = localOptions
        .checkGlobalOption(OneJavaHeap.class.getName() + ".objects.contents",
            // TODO: Revisit default
            true);
    // Any one of the three object flags turns the listing on. The short description is always
    // passed on, details add basic and sections, and contents add fields.
    if (includeObjects || includeObjectDetails || includeObjectContents) {
      subOptions.setOption(OneJavaObject.class.getName() + ".desc=enabled");
      if (includeObjectDetails) {
        subOptions.setOption(OneJavaObject.class.getName() + ".basic=enabled");
        subOptions
            .setOption(OneJavaObject.class.getName() + ".sections=enabled");
      }
      if (includeObjectContents) {
        subOptions.setOption(OneJavaObject.class.getName() + ".fields=enabled");
      }
      // With the default of 10, printing the tenth object brings maxcount to 0, so "... more ..."
      // is written and the loop stops. A value of 0 skips the check entirely, and a negative value
      // stops after the first object.
      int maxcount = Integer.parseInt(localOptions
          .getGlobalOption(OneJavaHeap.class.getName() + ".objects.maxcount"));
      JavaObject obj;
      // * TODO: Revisit: Here we have put a limit on the number of objects
      // shown; a maxcount of 0 shows all of them.
      Iterator it = theJavaHeap.getObjects();
      while ((obj = (JavaObject) getNextValidObject(it, "Heap Objects", out)) != null) {
        printEmbeddedReportWithOptions(out, "Heap Objects", OneJavaObject.class
            .getName(), obj, subOptions, null);
        if (maxcount != 0 && --maxcount <= 0) {
          // TODO: translate
          out.printField("Heap Objects", "... more ...");
          break;
        }
      }
    }

    // The ".ep.after" extensions run last, so their output follows everything written above.
    getReportExtensionHelper().processReportExtensions(
        OneJavaHeap.class.getName() + ".ep.after", getContext(), theJavaHeap,
        out);

    return out;
  }

  /**
   * Get total memory size of this JavaHeap
   * 
   * @return Total size for the sections in this JavaHeap, capped at Integer.MAX_VALUE
   */
  public int getMemorySize() {
    ImageSection s;
    // Summed in a long so that sections totalling more than 2^31 bytes do not wrap. For example,
    // two 2 GiB sections give 4294967296, which the return caps at 2147483647.
    long size = 0;
    Iterator it = theJavaHeap.getSections();
    while ((s = (ImageSection) getNextValidObject(it, "Sections", null)) != null) {
      size += s.getSize();
    }
    return (int) Math.min(size, Integer.MAX_VALUE);

  }

  /* ReportExtension */

  public void declareExtensions(SimpleExtensionRegistry registry) {
    // Registers the same two names that produceReport passes to processReportExtensions.
    getReportExtensionHelper().registerReportExtensionPoint(
        OneJavaHeap.class.getName() + ".ep.before");
    getReportExtensionHelper().registerReportExtensionPoint(
        OneJavaHeap.class.getName() + ".ep.after");
  }

}
