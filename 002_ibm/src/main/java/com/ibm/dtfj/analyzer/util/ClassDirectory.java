/*
 * Keeps one ClassScanner per JavaClass and links each scanner to its superclass's scanner, so each
 * class in a hierarchy is scanned only once. expandClass builds this chain by recursing upward,
 * and visitReferences uses the cached scanner of an object's class to report that object's
 * references to an observer.
 */
package com.ibm.dtfj.analyzer.util;

import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.internal.ClassNameHelper;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaObject;

import java.util.Hashtable;

public class ClassDirectory {
  private Hashtable clsdesc = new Hashtable();
  private JavaClass jloCls;
  private IAnalyzerContext ctx;
  
  public ClassScanner expandClass(JavaClass cls) {
    ClassScanner scan = null;    
    try {
      if (cls==null)
        throw new RuntimeException("Null to expandClass");
      // The first class seen whose canonical name is java.lang.Object is remembered, and recursion
      // stops there, so its scanner gets no superclass.
      if (jloCls==null) {
        if ("java.lang.Object".equals(ClassNameHelper.makeCanonicalName(cls.getName()))) {
          jloCls = cls;
        }
      }    
    scan = (ClassScanner)clsdesc.get(cls);
      if (scan==null) {
        scan = new ClassScanner(cls);
        // The scanner is cached before recursing into the superclass, so later lookups of this
        // class find it instead of building another.
        clsdesc.put(cls,scan);
        JavaClass scls = cls.getSuperclass();
        if (scls!=null && jloCls!=cls) {
          
          ClassScanner tmp = expandClass(scls);
          scan.setSuperclass(tmp);
        }
      }
      return scan;
    } catch (Exception e) {
      // Any failure, including the null-argument check above, is rethrown unchecked with the cause
      // attached.
      throw new RuntimeException("expandClass Exception",e);
    }
  }

  public void visitReferences(JavaObject obj,ObjectObserver obs,Object context) 
    throws CorruptDataException 
  {
    JavaClass cls = obj.getJavaClass();
    ClassScanner s = expandClass(cls);
    s.visitReferencesFast(obj,obs,context);
  }
}
