/*
 * Filters an iterator of JavaThread objects by thread name, stack depth, Java method, native
 * method or native frame procedure, and prints selected threads with their Java frames to an
 * analysis report. Each filter copies the threads it keeps into a growing array and returns an
 * iterator over that array, so one filter's result can feed the next. The regex flag set at
 * construction or by the two syntax setters decides whether patterns go to String.matches or to
 * StringUtils.match.
 */
package com.ibm.dtfj.analyzer.util;

import com.ibm.dtfj.analyzer.base.AnalyzerBase;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerBase;
import com.ibm.dtfj.analyzer.internal.ClassNameHelper;
import com.ibm.dtfj.analyzer.internal.StringUtils;
import com.ibm.dtfj.image.ImageStackFrame;
import com.ibm.dtfj.image.ImageThread;
import com.ibm.dtfj.java.JavaStackFrame;
import com.ibm.dtfj.java.JavaThread;

import java.lang.reflect.Modifier;
import java.util.Iterator;

public class ThreadFilter
{
  public ThreadFilter()
  {
    this(false);
  }

  /**
   * With true, patterns are regular expressions matched against the whole string; with false, they
   * go to StringUtils.match.
   */
  public ThreadFilter(boolean regularExpressionMatching)
  {
    regex = regularExpressionMatching;
  }

  public void useSimpleMatchingSyntax()
  {
    regex = false;
  }

  public void useRegularExpressionMatchingSyntax()
  {
    regex = true;
  }

  /**
   * If iteration throws, the error is reported and the threads kept up to that point are still
   * returned.
   */
  public Iterator threadsByName(Iterator thrds, String name, IAnalyzerBase analyzer)
  {
    JavaThread[] subset = new JavaThread[0];
    try {
      while(thrds.hasNext())
      {
        JavaThread t = (JavaThread)thrds.next();
        boolean keep = false;
        String tname = t.getName();
        if (regex)
        {
          keep = tname.matches(name);
        }
        else
        {
          keep = StringUtils.match(tname,name);
        }
        if (keep)
        {
          subset = (JavaThread[])SimpleVector.addObjectOrExtend(subset,t);
        }
      }
    }
    catch(Exception e)
    {
      handleError("failed to iterate threads",e,analyzer);
    }
    return SimpleVector.getIterator(subset);
  }

  /**
   * Reports through AnalyzerBase.handleError when the analyzer is an AnalyzerBase; otherwise
   * writes the exception to the analyzer context's output.
   */
  private void handleError(String msg, Exception e, IAnalyzerBase analyzer)
  {
    if (analyzer instanceof AnalyzerBase)
    {
      ((AnalyzerBase)analyzer).handleError("failed to iterate threads", e);
    }
    else
    {
      analyzer.getContext().outputMessage("Failed to iterate threads : " + e);
    }
  }

  /**
   * Counts every frame the thread returns, Java or not. With depth 5, a thread of 5 frames is kept
   * when deeper is false and dropped when deeper is true.
   */
  public Iterator threadsByDepth(Iterator thrds, int depth, boolean deeper, IAnalyzerBase analyzer)
  {
    JavaThread[] subset = new JavaThread[0];
    try {
      while(thrds.hasNext())
      {
        JavaThread t = (JavaThread)thrds.next();
        boolean keep = false;
        Iterator jframes = t.getStackFrames();
        int crntDepth = 0;
        while(jframes.hasNext())
        {
          jframes.next();
          crntDepth ++;
        }
        if (deeper)
        {
          keep = crntDepth > depth;
        }
        else
        {
          keep = crntDepth <= depth;
        }
        if (keep)
        {
          subset = (JavaThread[])SimpleVector.addObjectOrExtend(subset,t);
        }
      }
    }
    catch(Exception e)
    {
      handleError("failed to iterate threads",e,analyzer);
    }
    return SimpleVector.getIterator(subset);
  }

  /**
   * Keeps a thread if a Java frame within depth has a canonical declaring class matching cls and a
   * method name matching met; a negative depth checks every Java frame.
   */
  public Iterator threadsInMethods(Iterator thrds, String cls, String met, int depth,IAnalyzerBase analyzer)
  {
    JavaThread[] subset = new JavaThread[0];
    // Slash-separated class patterns are turned into dotted ones to compare with canonical names;
    // in regex mode "java/lang/Thread" becomes "java\.lang\.Thread", so each dot matches only a
    // literal dot.
    if (regex)
    {
      cls = cls.replace("/", "\\."); // package separator is special in RegEx
    }
    else
    {
      cls = cls.replace("/", ".");
    }
    try {
      while(thrds.hasNext())
      {
        JavaThread t = (JavaThread)thrds.next();
        boolean keep = false;
        Iterator jframes = t.getStackFrames();
        int crntDepth = 0;
        // Stops at the first matching frame; frames past depth are still read but never tested.
        while(jframes.hasNext() && !keep)
        {
          Object jframeO = jframes.next();
          if (jframeO instanceof JavaStackFrame)
          {
            JavaStackFrame jframe=(JavaStackFrame)jframeO;
            String cname = ClassNameHelper.makeCanonicalName(jframe.getLocation().getMethod().getDeclaringClass().getName());
            String mname = jframe.getLocation().getMethod().getName();
            // Depth counts only JavaStackFrame objects from zero, so depth 2 tests the first three
            // Java frames.
            if (depth < 0 || crntDepth <= depth)
            {
              if (regex)
              {
                keep = cname.matches(cls) && mname.matches(met);
              }
              else
              {
                keep = StringUtils.match(cname, cls) && StringUtils.match(mname, met);
              }
            }
            crntDepth ++;
          }
        }
        if (keep)
        {
          subset = (JavaThread[])SimpleVector.addObjectOrExtend(subset,t);
        }
      }
    }
    catch(Exception e)
    {
      handleError("failed to iterate threads",e,analyzer);
    }
    return SimpleVector.getIterator(subset);
  }

  /**
   * Keeps threads that have a Java frame within depth, as in threadsInMethods, whose method is
   * native. Scanning stops at the
   * first such frame.
   */
  public Iterator threadsInNativeMethods(Iterator thrds, int depth, IAnalyzerBase analyzer)
  {
    JavaThread[] subset = new JavaThread[0];
    try {
      while(thrds.hasNext())
      {
        JavaThread t = (JavaThread)thrds.next();
        boolean keep = false;
        Iterator jframes = t.getStackFrames();
        int crntDepth = 0;
        while(jframes.hasNext() && !keep)
        {
          Object jframeO = jframes.next();
          if (jframeO instanceof JavaStackFrame)
          {
            JavaStackFrame jframe=(JavaStackFrame)jframeO;
            int mod = jframe.getLocation().getMethod().getModifiers();
            keep = (depth < 0 || crntDepth <= depth) && Modifier.isNative(mod);
            crntDepth ++;
          }
        }
        if (keep)
        {
          subset = (JavaThread[])SimpleVector.addObjectOrExtend(subset,t);
        }
      }
    }
    catch(Exception e)
    {
      handleError("failed to iterate threads",e,analyzer);
    }
    return SimpleVector.getIterator(subset);
  }

  /**
   * Matches native frames of the thread's image thread against lib and proc; Java threads with no
   * image thread are skipped.
   */
  public Iterator threadsWithNativeThreadsIn(Iterator input, String lib, String proc, int depth, IAnalyzerBase analyzer)
  {
    JavaThread[] subset = new JavaThread[0];
    try
    {
      while(input.hasNext())
      {
        JavaThread t = (JavaThread)input.next();
        ImageThread it = t.getImageThread();
        if (it == null)
        {
          continue;
        }
        boolean keep = false;
        Iterator iframes = it.getStackFrames();
        int crntDepth = 0;
        while(iframes.hasNext() && !keep)
        {
          Object iframeO = iframes.next();
          if (iframeO instanceof ImageStackFrame)
          {
            ImageStackFrame iframe = (ImageStackFrame)iframeO;
            String name = iframe.getProcedureName();
            if (depth < 0 || crntDepth <= depth)
            {
              // A name such as "libx::run" splits at the first "::" into "libx", tested against
              // lib, and "run", tested against proc; a name without "::" is tested whole against
              // lib and proc is ignored.
              int indx = name.indexOf("::");
              if (indx >= 0)
              {
                String flib = name.substring(0, indx);
                String fproc = name.substring(indx+2);
                if (regex)
                {
                  keep = flib.matches(lib) && fproc.matches(proc);
                }
                else
                {
                  keep = StringUtils.match(flib, lib) && StringUtils.match(fproc,proc);
                }
              }
              else
              {
                if (regex)
                {
                  keep = name.matches(lib);
                }
                else
                {
                  keep = StringUtils.match(name, lib);
                }
              }
            }
            crntDepth ++;
          }
        }
        if (keep)
        {
          subset = (JavaThread[])SimpleVector.addObjectOrExtend(subset,t);
        }
      }
    }
    catch(Exception e)
    {
      handleError("failed to iterate threads",e,analyzer);
    }
    return SimpleVector.getIterator(subset);
  }

  /**
   * Opens one section titled title, prints each element, and closes it; non-thread elements are
   * printed as text rather than skipped.
   */
  public IAnalysisReport print(String title, Iterator list, int depth, IAnalyzerBase analyzer)
  {
    IAnalysisReport report = analyzer.getContext().allocateReport(analyzer.getName(), analyzer.getVersion());
    report.startSection( title );
    while(list.hasNext())
    {
      Object obj = list.next();
      if (obj instanceof JavaThread)
      {
        printThread(report, (JavaThread)obj, depth);
      }
      else
      {
        report.printLiteral("Non thread " + obj);
      }
    }
    report.endSection();
    return report;
  }

  /**
   * Prints the thread name, then up to depth Java frames: depth 0 prints the name only, a negative
   * depth prints all frames, and depth 2 prints two frames. This is one fewer frame than the
   * filters test for the same depth.
   */
  void printThread(IAnalysisReport report, JavaThread t, int depth)
  {
    try
    {
      report.printLiteral(t.getName());
      if (depth == 0)
      {
        return;
      }
      Iterator jframes = t.getStackFrames();
      int crntDepth = 0;
      while(jframes.hasNext())
      {
        Object jframeO = jframes.next();
        if (jframeO instanceof JavaStackFrame)
        {
          JavaStackFrame jframe = (JavaStackFrame)jframeO;
          // A frame that fails to resolve prints "Corrupt frame" and still counts toward depth.
          try
          {
            String cname = ClassNameHelper.makeCanonicalName(jframe.getLocation().getMethod().getDeclaringClass().getName());
            String mname = jframe.getLocation().getMethod().getName();
            int mod = jframe.getLocation().getMethod().getModifiers();
            report.printLiteral("  " + cname + "." + mname + " " + decodeModifiers(mod));
          }
          catch(Exception _e)
          {
            report.printLiteral("Corrupt frame");
          }
          crntDepth ++;
          if (depth >= 0 && crntDepth >= depth)
          {
            return;
          }
        }
      }
    }
    catch(Exception _e)
    {
      report.printLiteral("Corrupt thread");
      return;
    }
  }

  /**
   * Appends each set modifier in this fixed order, each followed by a space; a public static
   * native method gives "native public static ", and 0 gives an empty string.
   */
  public String decodeModifiers(int mod)
  {
    StringBuffer buf = new StringBuffer();
    if (Modifier.isAbstract(mod)) buf.append("abstract ");
    if (Modifier.isFinal(mod)) buf.append("final ");
    if (Modifier.isInterface(mod)) buf.append("interface ");
    if (Modifier.isNative(mod)) buf.append("native ");
    if (Modifier.isPrivate(mod)) buf.append("private ");
    if (Modifier.isProtected(mod)) buf.append("protected ");
    if (Modifier.isPublic(mod)) buf.append("public ");
    if (Modifier.isStatic(mod)) buf.append("static ");
    if (Modifier.isStrict(mod)) buf.append("strict ");
    if (Modifier.isSynchronized(mod)) buf.append("synchronized ");
    if (Modifier.isTransient(mod)) buf.append("transient ");
    if (Modifier.isVolatile(mod)) buf.append("volatile ");
    return buf.toString();
  }

  /**
   * False unless set by the constructor or useRegularExpressionMatchingSyntax; read by every
   * filter when it compares names.
   */
  private boolean regex;
}
