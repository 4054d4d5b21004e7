/*
 * Wraps one Java object from a dump in order to report on it and to read its field values and
 * references. setParent binds the object. getOneJavaClass builds the OneJavaClass helper for the
 * object's class on first use and keeps it for field lookups, references and the type signature.
 * produceReport prints class@address and then, each gated by a static option, a size description,
 * hash codes, memory sections and fields. An object that is null or has address 0 counts as null,
 * so the report shows "???@0" only and printBasic and printDesc print nothing. Arrays print up to
 * a configured number of elements; other objects print their fields class by class.
 */
package com.ibm.dtfj.analyzer.helpers;

import com.ibm.dtfj.analyzer.base.SimpleAnalyzerBean;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.ext.IReportOptions;
import com.ibm.dtfj.analyzer.util.AnalyzerException;
import com.ibm.dtfj.analyzer.util.NotImplementedException;
import com.ibm.dtfj.analyzer.util.UnexpectedNullException;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageSection;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaField;
import com.ibm.dtfj.java.JavaObject;

import java.util.Iterator;

public class OneJavaObject extends SimpleAnalyzerBean {


  public static OneJavaObject getInstance(IAnalyzerContext context,
      JavaObject parent) {
    return (OneJavaObject) getInstance(context, OneJavaObject.class.getName(),
        parent);
  }

  public void setParent(Object parent) {
    assert theJavaObject == null;
    super.setParent(parent);
    theJavaObject = (JavaObject) parent;
  }

  public int getCachingPriority() {
    return 1;
  }

  /**
   * The object bound by setParent. It starts as null so the assert in setParent can detect a
   * second binding.
   */
  private JavaObject theJavaObject = null; // TODO: lazy instanciate ?

  public JavaObject getJavaObject() {
    return theJavaObject;
  }

  private static IReportOptions localOptions = allocateReportOptions();

  /**
   * A missing object and one whose ID address is 0 both count as null. For a non-null obj, getID()
   * is dereferenced without a check.
   */
  public static boolean isNull(JavaObject obj) {
    if (obj == null)
      return true;
    ImagePointer objid = obj.getID();
    long objname = objid.getAddress();
    if (objname == 0)
      return true;
    return false;
  }

  public boolean isNull() {
    return isNull(theJavaObject);
  }

  /**
   * Cache filled by the first successful getOneJavaClass call.
   */
  private OneJavaClass theOneJavaClass = null;

  static {
    localOptions.declareOption(OneJavaObject.class.getName() + ".desc",
        "enabled", "");
    localOptions.declareOption(OneJavaObject.class.getName() + ".basic",
        "enabled", "");
    localOptions.declareOption(OneJavaObject.class.getName() + ".sections",
        "enabled", "");
    localOptions.declareOption(OneJavaObject.class.getName() + ".fields",
        "enabled", "");
    localOptions.declareOption(OneJavaObject.class.getName() + ".fields.superclasses",
        "enabled", "");
    // The element limit for array dumps, read with Integer.parseInt in printFields.
    localOptions.declareOption(OneJavaObject.class.getName() + ".fields.dumpArrayElements",
        "10", "Number of elements to dump when dumping a field that happens to be an array");
  }
  
  /**
   * Created from the object's class on the first call and reused afterwards. A DTFJException from
   * getJavaClass leaves the cache empty, so the next call tries again.
   */
  public OneJavaClass getOneJavaClass() throws DTFJException {
    if (theOneJavaClass == null) {
      theOneJavaClass = OneJavaClass.getInstance(getContext(), theJavaObject.getJavaClass());
    }
    return theOneJavaClass;
  }
  
  public ValueWrapper getFieldValue(String name, boolean includeSuperclasses)
    throws DTFJException {
  
	  // Looks the field up by name, optionally searching superclasses, then reads it through the
	  // private getFieldValue.
	  JavaField f = getOneJavaClass().getJavaField(name, includeSuperclasses);
	  return getFieldValue(f);
  }

  public ValueWrapper getFieldValue(String name, String className)
  		throws DTFJException {
	  // Walks from the object's own class up its superclass chain, putting both names through
	  // makeCanonicalName before comparing. It reads the field declared in the first matching
	  // class and searches no further. For an object of class B extending A, asking for A reads
	  // A's field even if B declares one with the same name. If no class matches,
	  // AnalyzerException is thrown.
	  JavaClass curClass = theJavaObject.getJavaClass();
	  className = OneJavaClass.makeCanonicalName(className);
	  while (curClass != null) {
		  if (className.equals(OneJavaClass.makeCanonicalName(curClass.getName()))) {
			  OneJavaClass ojcl = OneJavaClass.getInstance(getContext(), curClass);
			  JavaField f = ojcl.getJavaField(name, false);
			  return getFieldValue(f);
		  }
		  curClass = curClass.getSuperclass();
	  }
	  throw new AnalyzerException("Object {0} does not have {1} in its class hierarchy",
			  new Object[]{theJavaObject, className});
  }
  
  
  private ValueWrapper getFieldValue(JavaField f) throws DTFJException {
	  String str = null;
	  try {
		  // Any exception from getString is swallowed, not only DTFJException, so fields that are
		  // not strings fall through to the generic read below.
		  str = f.getString(theJavaObject);
	  } catch (Exception e) {
		  // If the field is not a string, this will throw 
		  // and we often get <null> objects when getString is
		  // invoked on arrays.
		  str = null;
	  }
	  
	  if (str != null) {
		  return ValueWrapper.getValueWrapperInstance(getContext(), str);
	  }
	  
	  // Reached when getString gave null or failed. A null value here makes the method return null
	  // instead of a wrapper.
	  Object val = f.get(theJavaObject);
	  
	  if (val != null) {
		  return ValueWrapper.getValueWrapperInstance(getContext(), val);
	  }
	  
	  return null;  
  }
  
  public JavaObject[] getReferences(boolean includeSuperclasses) throws DTFJException {
	  // The reference search is done by the class helper, which is given this object and the
	  // superclass flag.
	  return getOneJavaClass().getReferencesForObject(theJavaObject, includeSuperclasses);
  }
  
  public String getTypeSignature() throws DTFJException {
	  return getOneJavaClass().getTypeSignature();
  }
  
  public IAnalysisReport produceReport() {
    IAnalysisReport out = allocateReport(theJavaObject);

    // identity
    out.startIdentitySection();
    // A null object stops after the identity section, so none of the option-gated parts run for
    // it.
    if (isNull(theJavaObject)) {
      // TODO: translate
      out.printField("class", "???");
      // return if ??? NULL object
      out.printLiteral("@");
      out.printFieldHex("address", 0L);
      out.endSection();
      return out;
    }
    ImagePointer objid = theJavaObject.getID();
    long addr = objid.getAddress();
    try {
      out.printField("class", theJavaObject.getJavaClass().getName());
    } catch (DTFJException ex) {
      logExceptionMessage("class", ex, out);
    }
    out.printLiteral("@");
    out.printFieldHex("address", addr);
    out.endSection();

    if (localOptions.checkGlobalOption(OneJavaObject.class.getName() + ".desc",
        true)) {
      printDesc(out);
    }

    if (localOptions.checkGlobalOption(OneJavaObject.class.getName() + ".basic",
        true)) {
      printBasic(out);
    }

    if (localOptions.checkGlobalOption(OneJavaObject.class.getName() +
            ".sections",
            // * TODO: Revisit: JCL archive entries hit this: Exclude them in
            // JCL/Excl ?
            true)) {
      printSections(out);
    }

    if (localOptions.checkGlobalOption(OneJavaObject.class.getName() +
            ".fields",
            true)) {
      // This option decides whether printFields walks the whole superclass chain or only the
      // object's own class.
      if (localOptions.checkGlobalOption(OneJavaObject.class.getName() +
              ".fields.superclasses",
              true /* TODO: revisit default */
              )) {
        printFields(out, true);
      } else {
        printFields(out, false);
      }
    }

    return out;
  }

  protected void printBasic(IAnalysisReport out) {
    if (isNull()) {
      return;
    }

    // Each hash code sits in its own try, so a failure reading one still lets the other print.
    out.startFormatSection("FORMAT_COLUMNS", "1 1");
    try {
      out
          .printFieldHex("Hashcode", theJavaObject.getHashcode());
    } catch (DTFJException ex) {
      logExceptionMessage("Hashcode", ex, out);
    }
    try {
      out.printFieldHex("PersistentHashcode", theJavaObject
          .getPersistentHashcode());
    } catch (DTFJException ex) {
      logExceptionMessage("PersistentHashcode", ex, out);
    }
    out.endSection();
  }

  private void printSections(IAnalysisReport out) {
    Iterator it = null;
    try {
      // A NullPointerException from getSections is logged and ends the memory layout part.
      it = theJavaObject.getSections();
    } catch (NullPointerException ex) {
      logExceptionMessage("Memory layout", ex, out);
      return;
    }
    // TODO: Should we report this?
    if (it == null || !it.hasNext()) {
      logExceptionMessage("Memory Layout", new UnexpectedNullException(), out);
    } else {
      ImageSection is;
      while ((is = (ImageSection) getNextValidObject(it, "JavaObject.getSections()", out)) != null) {
        out.printIdent("Memory Layout", is);
      }
    }
  }

  private void printDesc(IAnalysisReport out) {
    if (isNull()) {
      return;
    }

    out.startFormatSection("FORMAT_VERBATIM");
    try {
      // The array size is printed only for arrays; the object size follows for every non-null
      // object.
      if (theJavaObject.isArray()) {
        // TODO: translate
        out.printLiteral("array(");
        out
            .printField("ArraySize", theJavaObject.getArraySize());
        out.printLiteral(")");
      }
    } catch (DTFJException ex) {
      logExceptionMessage("arrayinfo", ex, out);
    }
    out.printLiteral("  ");
    try {
      // TODO: translate
      out.printLiteral("size=");
      out
          .printField("ObjectSize", theJavaObject.getSize());
    } catch (DTFJException ex) {
      logExceptionMessage("ObjectSize", ex, out);
    }
    out.endSection();
  }

  public void printFields(IAnalysisReport out, boolean includeSuperclasses) {
    boolean isArray = false;
    try {
      // If isArray fails, the object is treated as not an array and its fields are printed
      // instead.
      isArray = theJavaObject.isArray();
    } catch (DTFJException de) { /* TODO: Log exception */
    }

    try {
      if (isArray) {
        int size = theJavaObject.getArraySize();
        // Traced with a limit of 10: an array of 25 prints 10 elements and "... omitted 15
        // remaining elements". An array of 3 lowers dumpCount to 3 and adds no omission line. A
        // limit of 0 or less prints only the "Not printing" line.
        int dumpCount = Integer.parseInt(localOptions.getGlobalOption(OneJavaObject.class
            .getName() +
                ".fields.dumpArrayElements"));
        if (dumpCount <= 0) {
          // TODO: translate/log
          out.printLiteral("Not printing " + size + " elements in this array");
        } else if (size <= 0) {
          // Could have caused NegativeArraySizeException
          // TODO: Report a warning
          out.printLiteral("Array has " + size + " elements");
        } else {
          // Calling arraycopy with inconsistent size arguments results in
          // ArrayIndexOutOfBoundsException
          if (dumpCount > size)
            dumpCount = size; // TODO: log a warning

          JavaClass elemcls = theJavaObject.getJavaClass()
              .getComponentType();
          // Arrays of primitive elements are only logged as not implemented. Object arrays are
          // copied into a JavaObject array with dumpCount slots.
          if (OneJavaClass.isPrimitive(elemcls)) {
            // TODO: Implement printArray/printPrimitiveArray
            logExceptionMessage("Fields from class", new NotImplementedException(
                "Primitive arrays are not implemented yet"), out);
          } else {
            JavaObject[] array = new JavaObject[dumpCount];
            // Copies the first dumpCount elements, starting at index 0 of the dumped array, into
            // the local array.
            theJavaObject.arraycopy(0, // int srcIndex
                array, // java.lang.Object dst,
                0, // int dstIndex
                dumpCount // int length
                );
            // TODO: Better naming
            out.startSection("Elements");
            for (int i = 0; i < dumpCount; i++) {
              out.startFormatSection("FORMAT_VERBATIM");
              // Here we are not filtering from the parent's isNull criteria
              // * TODO: Describe each element with printEmbeddedReportWithOptions,
              //         and keep printIdent for <null> references.
              if (array[i] != null) {
                // Non-null elements print as an ident; null slots print the word null.
                out.printIdent("Element", array[i]);
              } else {
                out.printField("Element", "null");
              }
              out.endSection();
            }
            if (size > dumpCount) {
              // TODO: Translate, better naming?
              out.printLiteral("... omitted " + (size - dumpCount) + " remaining elements");

              // TODO: add a 'showmore' command to display all the elements in
              // the array
            }
            out.endSection();
          }
        }
      } else {
        // if the object superclass is null, printFields will show nothing:
        // so let's call if for all the superclasses

        JavaClass cls = theJavaObject.getJavaClass();
        // Each class in the chain gets its own "Fields from class" section, printing that class's
        // fields for this object. Without superclasses the loop runs exactly once.
        while (cls != null) {
          out.startSection("Fields from class " +
              cls.getName());
          OneJavaClass.getInstance(getContext(), cls).printFields(out,
              theJavaObject);
          out.endSection();
          if (includeSuperclasses) {
            cls = cls.getSuperclass();
          } else {
            cls = null;
          }
        }
      }
    } catch (DTFJException ex) {
      // A DTFJException anywhere in the array or field path ends printing and is logged under
      // "Fields".
      logExceptionMessage("Fields", ex, out);
    }
  }
}
