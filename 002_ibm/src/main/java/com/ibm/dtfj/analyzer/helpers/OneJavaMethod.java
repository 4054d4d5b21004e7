/*
 * Reports on one Java method: its identity, its modifiers and the memory sections it occupies. It
 * also answers whether the method is native or a pseudo frame. setParent binds the method that
 * every other member reads. produceReport writes class name, method name and signature as
 * identity, then repeats the signature after the modifiers in a verbatim section. After that it
 * lists compiled and bytecode sections when the static options enable them. Each DTFJ lookup is
 * wrapped on its own, so one failing call is logged into the report and the remaining fields still
 * print.
 */
package com.ibm.dtfj.analyzer.helpers;

import com.ibm.dtfj.analyzer.base.SimpleAnalyzerBean;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.ext.IReportOptions;
import com.ibm.dtfj.analyzer.util.UnexpectedNullException;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.ImageSection;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaMethod;

import java.lang.reflect.Modifier;
import java.util.Iterator;

public class OneJavaMethod extends SimpleAnalyzerBean {


  /**
   * The method bound by setParent.
   */
  private JavaMethod theJavaMethod;


  public int getCachingPriority() {
    return 1;
  }

  public static OneJavaMethod getInstance(IAnalyzerContext context,
      JavaMethod parent) {
    return (OneJavaMethod) getInstance(context, OneJavaMethod.class.getName(),
        parent);
  }

  /* AbstractAnalyzerBean overrides */

  public void setParent(Object parent) {
    // When assertions are enabled, this checks that the bean is never rebound to a second method.
    assert theJavaMethod == null;
    super.setParent(parent);
    theJavaMethod = (JavaMethod) parent;
  }

  /**
   * Static option set; the two declarations below run once, when the class loads.
   */
  private static IReportOptions localOptions = allocateReportOptions();

  // TODO: resolve option on the fly
  // TODO: allow use of JavaClass fields (prevent a call to JavaClass.cache()
  // maybe per option ?)
  static {
    localOptions.declareOption(OneJavaMethod.class.getName() +
        ".bytecodesections", "enabled",
        "Report the list of all the bytecode sections associated with this method");
    localOptions.declareOption(OneJavaMethod.class.getName() +
        ".compiledsections", "enabled",
        "Report the list of all the compiled sections associated with this method");
  }

  /**
   * Reads the modifier bits and tests the native flag. A DTFJException is logged without a report
   * and counts as not native.
   */
  public boolean isNative() {
    int mod;
    try {
      mod = theJavaMethod.getModifiers();
      return Modifier.isNative(mod);
    } catch (DTFJException ex) {
      logExceptionMessage("", ex, null);
      return false;
    }
  }

  /**
   * A pseudo frame is recognised only by the exact method name "pseudo frame". A lookup failure
   * yields false.
   */
  public boolean isPseudoFrame() {
    try {
      String name = theJavaMethod.getName();
      // FIXME: this is a hard coded string, but there seems to be no default
      // way to identify pseudo frames
      return name.equals("pseudo frame");
    } catch (DTFJException ex) {
      logExceptionMessage("", ex, null);
      return false;
    }
  }

  /* Analyzer overrides */

  public IAnalysisReport produceReport() {
    IAnalysisReport out = allocateReport(theJavaMethod);

    String name;
    JavaClass cls;

    // Identity
    out.startIdentitySection();
    // A missing declaring class and a missing class name are logged under different labels, so the
    // report shows which link was null.
    try {
      cls = theJavaMethod.getDeclaringClass();
      if (cls != null) {
        if ((name = cls.getName()) != null) {
          out.printField("Classname", name);
        } else {
          logExceptionMessage("Classname", new UnexpectedNullException(), out);
        }
      } else {
        logExceptionMessage("Declaring Class", new UnexpectedNullException(),
            out);
      }
    } catch (DTFJException ex) {
      logExceptionMessage("Classname", ex, out);
    }
    // The dot sits between the class and method name fields, giving Classname.Name followed by a
    // space and the signature.
    out.printLiteral(".");
    try {
      if ((name = theJavaMethod.getName()) != null) {
        out.printField("Name", name);
      } else {
        logExceptionMessage("Name", new UnexpectedNullException(), out);
      }
    } catch (DTFJException ex) {
      logExceptionMessage("Name", ex, out);
    }
    // * TODO: Signature: Move?
    out.printLiteral(" ");
    try {
      if ((name = theJavaMethod.getSignature()) != null) {
        out.printField("Signature", name);
      } else {
        logExceptionMessage("Signature", new UnexpectedNullException(), out);
      }
    } catch (DTFJException ex) {
      logExceptionMessage("Signature", ex, out);
    }
    out.endSection();
    // The signature is printed a second time here so that this section reads as modifiers followed
    // by signature.
    out.startFormatSection("FORMAT_VERBATIM");
    try {
      int mod = theJavaMethod.getModifiers();
      // Modifier.toString turns the bits into keywords; for example, 0x0109 becomes "public static
      // native".
      out.printField("Modifiers", Modifier.toString(mod));
    } catch (DTFJException ex) {
      logExceptionMessage("Modifiers", ex, out);
    }
    // * TODO: Signature: Move?
    out.printLiteral(" ");
    try {
      if ((name = theJavaMethod.getSignature()) != null) {
        out.printField("Signature", name);
      } else {
        logExceptionMessage("Signature", new UnexpectedNullException(), out);
      }
    } catch (DTFJException ex) {
      logExceptionMessage("Signature", ex, out);
    }
    out.endSection();

    // Contents
    if (localOptions.checkGlobalOption(OneJavaMethod.class.getName() +
            ".compiledsections",
            // TODO: Revisit decision:Default ON: Compiled methods exist 'always'
            true)) {
      ImageSection is;
      // An absent or empty iterator of compiled sections is logged as an unexpected null under its
      // own label.
      Iterator it = theJavaMethod.getCompiledSections();
      if (it == null || !it.hasNext()) {
        // TODO: It is valid for a method to not have any compiled sections
        logExceptionMessage("Compiled Sections", new UnexpectedNullException(),
            out);
      } else {
        // TODO: Formatting?
        // TODO: Name?
        while ((is = (ImageSection) getNextValidObject(it, "Compiled Sections", out)) != null) {
          // Each valid section is printed as an ident; the loop stops at the first null from
          // getNextValidObject.
          out.printIdent("Compiled Sections", is);
        }
      }
    }
    if (localOptions.checkGlobalOption(OneJavaMethod.class.getName() +
            ".bytecodesections",
            // Default ON: Methods have bytecode regions 'always'
            true)) {
      ImageSection is;
      // Bytecode sections get the same empty check and loop as compiled sections, with their own
      // label.
      Iterator it = theJavaMethod.getBytecodeSections();
      if (it == null || !it.hasNext()) {
        logExceptionMessage("Bytecode Sections", new UnexpectedNullException(),
            out);
      } else {
        // TODO: Formatting?
        // TODO: Name?
        while ((is = (ImageSection) getNextValidObject(it, "Bytecode Sections", out)) != null) {
          out.printIdent("Bytecode Sections", is);
        }
      }
    }

    return out;
  }

}
