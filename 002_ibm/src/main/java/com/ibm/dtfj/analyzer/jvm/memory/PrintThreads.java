package com.ibm.dtfj.analyzer.jvm.memory;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyze;
import com.ibm.dtfj.analyzer.jvm.Print;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImageStackFrame;
import com.ibm.dtfj.image.ImageThread;
import com.ibm.dtfj.java.JavaLocation;
import com.ibm.dtfj.java.JavaMethod;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.java.JavaStackFrame;
import com.ibm.dtfj.java.JavaThread;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * The PrintThreads analyzer prints the Java threads of the current java runtime,
 * sharing common stack prefixes between threads.
 */

public class PrintThreads extends Print implements IAnalyze
{
  /** rules evaluated against the results of doAnalysis */
  private static String[] above10 =
    {"errors\t\t\t> 0" + "\t\t" + "ERROR",
     "javaThreads\t> 10" + "\t" + "TRUE"};
  /**
   * Same checks as above10 with a threshold of 100. The names errors and javaThreads match the
   * keys doAnalysis returns.
   */
  private static String[] above100 =
      {"errors\t\t\t> 0" + "\t" + "ERROR",
       "javaThreads\t> 100" + "\t" + "TRUE"};

  /** Constructor for the object */
    public PrintThreads()
    {
      defineRule("above10",above10);
      defineRule("above100",above100);
    } /* end constructor */

    /**
     * Checks for the number of errors and the total number of java threads
     * in current java runtime.
     *
     * @return an array with the number of errors and the number of java threads in the core
     */
    public String[] doAnalysis()
    {
      String[] ret = new String[2];

      // Each entry has the form name=value, using the names the rules test.
      ret[0] = "errors=" + getTotalErrors();
      ret[1] = "javaThreads=" + countThreads(getContext().getCurrentJavaRuntime());

      return ret;
    } /* end doAnalysis method */

    public String
    getShortDescription(
    )
    {
        return getString("DBDA_PrintThreads_shortDescription");
    }

    /**
     * Produces a report of the threads in the current java runtime.
     */
    public IAnalysisReport produceReport()
    {

      IAnalysisReport     report = allocateReport();

      showThreads(getContext().getCurrentJavaRuntime(), report);

      return report;
    } /* end produceReport method */

    /**
     * Counts the threads known in a Java Runtime
     *
     * @param jr a JavaRuntime object
     */
    private int countThreads(JavaRuntime jr)
    {
        int      count = 0;

        try
        {
            Iterator  it = buildSafeIterator(jr.getThreads());

            while (it.hasNext())
            {
                it.next();

                ++count;
            }
        }
        catch(NoSuchElementException e)
        {
            // If the iterator fails part way, the threads counted so far are still returned.
            handleError("no thread information", e);
        }

        return count;
    } /* end countThreads method */

    /**
     * Reports the threads known in a Java Runtime
     *
     * @param jr a JavaRuntime object
     */
    private void showThreads(JavaRuntime jr, IAnalysisReport r)
    {
      try
      {
          ImageThread   crnt = null;
          try
          {
             // A failure leaves crnt null, and the report then shows the current thread as
             // unknown.
             crnt = getContext().getCurrentProcess().getCurrentThread();
          }
          catch (Exception e) {}

          Vector    threads = new Vector();
          JavaThread  crntJava = null;

          // extract the individual threads
          Iterator  it = buildSafeIterator(jr.getThreads());

          while (it.hasNext())
          {
              Object  thrd = it.next();

              // Entries that are not JavaThread are skipped and do not appear in the report.
              if (thrd instanceof JavaThread)
              {
                  JavaThread      jthrd = (JavaThread)thrd;

                  // see if this is the current one.
                  ImageThread im = null;

                  try
                  {
                      im = jthrd.getImageThread();
                      if (im != null)
                      {
                          // Identity comparison: only the same ImageThread object marks the
                          // current Java thread.
                          if (crnt == im)
                          {
                              crntJava = jthrd;
                          }
                      }
                  }
                  catch (DTFJException e) {}

                  ThreadWrapper   t = new ThreadWrapper(jthrd);

                  threads.add(t);

                  try
                  {
                      Iterator      it1 = buildSafeIterator(t.getThread().getStackFrames());

                      while (it1.hasNext())
                      {
                          Object  frame = it1.next();

                          // Each frame is inserted at index 0, so the stored order is the reverse
                          // of the iteration order. With frames iterated top to bottom, index 0 is
                          // the outermost frame, and threads with shared callers get a common
                          // prefix.
                          t.addStackElement(showJavaStackFrame(frame));
                      }
                  }
                  catch (Exception e)
                  {
                      // A failing walk keeps the frames already collected for this thread.
                      handleError("Error in stack walk", e);
                  }
              }
          }

          // now sort them into some sort of order
          sortThreads(threads);

          // compress the stacks
          compressThreads(threads);

          // now remove the cycles
          removeCycles(threads);

          //normalize the stacks
          normalizeStacks(threads);

          //normalize the match pointers
          normalizeMatches(threads);

          // Now reorder so each thread follows the thread it refers to
          threads = reorderBackwardReferences(threads);

          // Mismatches found here go to System.out, not into the report.
          check("After reorder", threads);
          r.startSection("Java threads");
          if (crntJava != null)
          {
              r.printIdent("Current java thread", crntJava);
          }
          else
          {
              r.printLiteral("Current thread unknown");
          }
          r.printLiteral("");

          for (int   i = 0; i < threads.size(); ++i)
          {
              ThreadWrapper   t = (ThreadWrapper)threads.get(i);
              IAnalysisReport trep = getContext().allocateReport("", "", t.getThread());

              t.addToReport(trep);
              r.startSection("", "TAG_STANDOUT");
              r.printReport(trep);
              r.endSection();
          }
          r.endSection();
      }
      catch(Exception e)
      {
          handleError("no version information", e);
      }
    } /* end showThreads method */

    // bubble sort the threads
    private void
    sortThreads(
        Vector  threads
    )
    {
        // Forward and backward passes repeat until nothing moves. The result is ordered by stack
        // size, largest first; equal sizes are never swapped, so ties keep their order. Sizes
        // 2,5,3 become 5,3,2. compressThreads depends on this order.
        int swaps = 1;

        while (swaps > 0)
        {
            swaps = 0;
            for (int i = 1; i < threads.size(); ++i)
            {
                ThreadWrapper t1 = (ThreadWrapper)threads.get(i - 1);
                ThreadWrapper t2 = (ThreadWrapper)threads.get(i);

                if (t1.getSize() < t2.getSize())
                {
                    threads.set(i - 1, t2);
                    threads.set(i, t1);
                    ++swaps;
                }
            }
            if (swaps > 0)
            {
                for (int i = threads.size() - 1; i > 0; --i)
                {
                    ThreadWrapper t1 = (ThreadWrapper)threads.get(i - 1);
                    ThreadWrapper t2 = (ThreadWrapper)threads.get(i);

                    if (t1.getSize() < t2.getSize())
                    {
                        threads.set(i - 1, t2);
                        threads.set(i, t1);
                        ++swaps;
                    }
                }
            }
        }
    }

    // compress all the thread stacks refering each thread to the
    // largest prefix of another thread
    private void
    compressThreads(
        Vector  threads
    )
    {
        // A thread only refers to one earlier in the list, so after the sort it points to a thread
        // with at least as many frames. setReferenceThread keeps the deepest match, and on ties
        // the earliest thread.
        for (int i = 0; i < threads.size(); ++i)
        {
            ThreadWrapper t1 = (ThreadWrapper)threads.get(i);

            for (int j = i + 1; j < threads.size(); ++j)
            {
                ThreadWrapper   t2= (ThreadWrapper)threads.get(j);
                int     pos = t2.match(t1);

                if (pos >= 0)
                {
                    t2.setReferenceThread(t1, pos);
                }
            }
        }
    }

    // Remove any cycles in the thread list.
    private void
    removeCycles(
        Vector  threads
    )
    {
        // refs is cleared before each starting thread so every chain is checked on its own.
        Vector  refs = new Vector();

        for (int i = 0; i < threads.size(); ++i)
        {
            ThreadWrapper   t1 = (ThreadWrapper)threads.get(i);

            t1.removeCycle(refs);
            refs.clear();
        }

    }

    // normalize the stack pointers so any references to
    // threads with references to another are resolved
    private void
    normalizeStacks(
        Vector  threads
    )
    {
        // Index 0 is skipped: compressThreads never gives the first thread a reference.
        for (int i = 1; i < threads.size(); ++i)
        {
            ThreadWrapper t1 = (ThreadWrapper)threads.get(i);

            t1.normalizeStack();
        }
    }

    // normalize the match pointers so that any thread
    // referencing another identical one is replaced by
    // that one
    private void
    normalizeMatches(
        Vector  threads
    )
    {
        // Index 0 is skipped for the same reason as in normalizeStacks.
        for (int i = 1; i < threads.size(); ++i)
        {
            ThreadWrapper t1 = (ThreadWrapper)threads.get(i);

            t1.normalizeMatches();
        }
    }
    // move all the threads in the right order.

    private Vector
    reorderBackwardReferences(
        Vector  threads
    )
    {
        Vector newThreads = new Vector();

        for (int i = 0; i < threads.size(); ++i)
        {
            ThreadWrapper   t1 = (ThreadWrapper)threads.get(i);

            // Slots already moved by an earlier thread are null.
            if (t1 != null)
            {
                t1.moveFrom(threads, newThreads);
            }
        }

        // should have preserved all the threads
        if (threads.size() != newThreads.size())
        {
            // Moving a thread nulls its source slot, so each thread can be added only once; equal
            // sizes mean none was left behind.
            throw new RuntimeException("Lost some threads");
        }

        return newThreads;
    }

    private void
    check(
      String  msg,
      Vector  threads
    )
    {
        int errs = 0;

        // Starts at 1; thread 0 has no reference, so its stack always matches itself.
        for (int i = 1; i < threads.size(); ++i)
        {
            ThreadWrapper t1 = (ThreadWrapper)threads.get(i);

            if (! t1.checkStack())
            {
                System.out.println("Stack match error");
                ++errs;
            }
        }

        if (errs > 0)
        {
            System.out.println(" Total errors " + msg + " " + errs);
        }

    }

    // a wrapper for thread objects, indicating the
    // growth of the stack
    class
    ThreadWrapper
    {
        private JavaThread      thrd;
        private Vector          stackElements;
        /**
         * Thread whose stack equals this one in elements 0..bestIndex; null when there is none.
         * bestIndex is -1 when there is no match.
         */
        private ThreadWrapper   bestThread;
        private int             bestIndex;

        ThreadWrapper(
            JavaThread  t
        )
        {
            thrd = t;
            stackElements = new Vector();
            bestIndex = -1;
        }

        JavaThread
        getThread(
        )
        {
            return thrd;
        }

        int
        getSize(
        )
        {
            return stackElements.size();
        }

        // add a new stack element to the bottom of the
        // stack
        void
        addStackElement(
            String  value
        )
        {
            stackElements.add(0, value);
        }

        // return the highest level in this stack matching
        // the corresponding element in the other thread
        int
        match(
            ThreadWrapper   t
        )
        {
            // Compares from index 0 and returns the last index where both stacks agree, or -1.
            // [a,b,c] against [a,b,x] gives 1; an empty stack on either side gives -1.
            int     otherSize = t.stackElements.size();
            int     ret = -1;

            for (int i = 0; i < stackElements.size(); ++i)
            {
                if (i >= otherSize)
                {
                    return ret;
                }

                if (! stackElements.get(i).equals(t.stackElements.get(i)))
                {
                    return ret;
                }
                ret = i;
            }

            return ret;
        }

        // set this thread so the stack from the size elements upwards
        // should refer to the matching level in thread t
        boolean
        setReferenceThread(
            ThreadWrapper   t,
            int             size
        )
        {
            // Only a strictly deeper match replaces the current one, so on ties the earlier thread
            // is kept.
            if (size > bestIndex)
            {
                bestThread = t;
                bestIndex = size;

                return true;
            }
            return false;
        }

        String
        getName(
        )
        {
            try
            {
                return thrd.getName();
            }
            catch (CorruptDataException e)
            {
                return "Corrupt name";
            }
        }
        // removes a cycle back to this node given the nodes before in the refs array
        // returns true if it hits a cycle.
        boolean
        removeCycle(
            Vector  refs
        )
        {
            // Reaching a thread already on the current path means a cycle. The caller, whose
            // bestThread closes it, drops its reference. For A→B→C→A started at A, only C's link
            // to A is cleared; A and B keep theirs.
            if (refs.indexOf(this) >= 0)
            {
                return true;
            }

            if (bestThread != null)
            {
                refs.add(this);

                if (bestThread.removeCycle(refs))
                {
                    bestThread = null;
                    bestIndex = -1;
                }
            }

            // no cycle
            return false;
        }

        // move this thread, and any refering to it from
        // 1 array to the other
        //
        void
        moveFrom(
            Vector  source,
            Vector  dest
        )
        {
             // no inherent circular references so recursion
             // will not cycle indefinitely
            if (bestThread != null)
            {
                // The referenced thread goes first, together with its other referrers, so this
                // thread lands after the thread it refers to.
                bestThread.moveFrom(source, dest);
                bestThread.moveRefs(source, dest);
            }

            // Slots are nulled instead of removed so the indexes in reorderBackwardReferences stay
            // valid; a missing entry means this thread was already moved.
            int     indx = source.indexOf(this);

            if (indx >= 0)
            {
                // not moved yet
                source.set(indx, null);
                dest.add(this);
                // Identical stacks are placed right after this one, before threads that share only
                // a prefix.
                moveIdentical(source, dest);
                moveRefs(source, dest);
            }
        }

        // Move any threads that have an identic stack to this one.
        void
        moveIdentical(
            Vector  source,
            Vector  dest
        )
        {
            for (int i = 0; i < source.size(); ++i)
            {
                ThreadWrapper   t = (ThreadWrapper)source.get(i);

                if ((t != null) && (t.bestThread == this) && t.matchesBest())
                {
                    source.set(i, null);
                    dest.add(t);
                }
            }
        }

        // move threads which refer to this one
        void
        moveRefs(
            Vector  source,
            Vector  dest
        )
        {
            for (int i = 0; i < source.size(); ++i)
            {
                ThreadWrapper   t = (ThreadWrapper)source.get(i);

                if ((t != null) && (t.bestThread == this))
                {
                    source.set(i, null);
                    dest.add(t);
                    // Each referrer is followed directly by its own identical copies.
                    t.moveIdentical(source, dest);
                }
            }
        }

        // test if the best index and stack size are the same, thus indicating
        // that the match is complete
        boolean
        matchesBest(
        )
        {
            // A four-frame stack with bestIndex 3 is entirely shared.
            return (bestIndex + 1) == stackElements.size();
        }

        // there should be no more than one stack referring
        // at any level
        void
        normalizeStack(
        )
        {
            // When this thread's match is shallower than the referenced thread's, all shared
            // elements also lie in that thread's own reference, so the link moves one step along.
            // C matching B up to 2, with B matching A up to 4, ends with C pointing to A. The loop
            // stops when the link runs out, reaches an equal or shallower match, or comes back to
            // this thread.
            while ((bestThread != null) && (bestIndex < bestThread.bestIndex))
            {
                bestThread = bestThread.bestThread;
                if (bestThread == this)
                {
                    // clear to avoid cycle
                    bestThread = null;
                    bestIndex = -1;
                }
            }
        }

        // reformat the best thread to point directly to its matches best
        void
        normalizeMatches(
        )
        {
            // Both stacks are fully shared, so this thread can point past bestThread to the thread
            // bestThread itself matches.
            if ((bestThread != null) && matchesBest() && bestThread.matchesBest())
            {
                bestThread = bestThread.bestThread;
            }
        }

        // returns a stack element at the specified level
        // from the complete stack (not just the reduced elements)
        Object getElement(
            int i
        )
        {
            // Elements up to bestIndex are read from the referenced thread, recursively; i must be
            // below the stack size.
            if ((bestThread != null) && (i <= bestIndex))
            {
                return bestThread.getElement(i);
            }

            return stackElements.get(i);
        }

        // checks the thread produces matching entries
        // if there is an error it will print a message
        // to the output stream
        boolean
        checkStack(
        )
        {
            for (int i = 0; i < stackElements.size(); ++i)
            {
                // Compares each stored element with the one resolved through the reference chain.
                if (! stackElements.get(i).equals(getElement(i)))
                {
                    System.out.println(i + " Stack match error " + getName());
                    System.out.println(stackElements.get(i) + " != " + getElement(i));
                    return false;
                }
            }

            return true;
        }

        // add the image thread dependent details to the report
        void
        addImageToReport(
            ImageThread     t,
            IAnalysisReport r
        )
        {
            try
            {
                // the frames come as top to bottom
                Iterator        it = buildSafeIterator(t.getStackFrames());
                // Frames are counted first so the numbering runs down to 0: three frames print as
                // 2, 1, 0.
                int             pos = 0;

                while (it.hasNext())
                {
                    it.next();
                    ++pos;
                }

                // A fresh iterator, because the counting loop exhausted the first one.
                it = buildSafeIterator(t.getStackFrames());

                while (it.hasNext())
                {
                    Object  frame = it.next();

                    --pos;
                    showStackFrame(frame, r, pos);
                }
            }
            catch (DTFJException e)
            {
                handleError("no stack frames", e);
            }
        }

        private void
        showStackFrame(
            Object          frame,
            IAnalysisReport r,
            int id
        )
        {
            if (  frame instanceof ImageStackFrame)
            {
                StringBuffer    buf = new StringBuffer();
                ImageStackFrame f = (ImageStackFrame)frame;

                // Each part is fetched separately so one missing value does not drop the others.
                try
                {
                    buf.append(f.getProcedureName());
                }
                catch (DTFJException e)
                {
                    handleError("no proc name", e);
                }

                try
                {
                    buf.append(" proc addr:0x" + Long.toHexString(f.getProcedureAddress().getAddress()));
                }
                catch (DTFJException e)
                {
                    handleError("no proc addr", e);
                }

                try
                {
                    buf.append(" stack ptr:0x" + Long.toHexString(f.getBasePointer().getAddress()));
                }
                catch (DTFJException e)
                {
                    handleError("no base pointer", e);
                }


                r.printField("  " + id, buf.toString());
            }
            else
            {
                handleTypeError("Not a stack frame", frame);
            }
        }

        void
        addToReport(
            IAnalysisReport r
        )
        {
            r.startSection("Stack", "TAG_HIDETITLE");

            // Only elements above bestIndex are printed, highest index first. The shared part is
            // replaced by a reference to bestThread.
            for (int i = stackElements.size() - 1; i > bestIndex; --i)
            {
                r.printField(Integer.toString(i), stackElements.get(i).toString());
            }

            if (bestThread != null)
            {
                if (matchesBest())
                {
                    r.printIdent("Entire stack (" + bestIndex + ") Same as ", bestThread.getThread());
                }
                else
                {
                    r.printIdent(bestIndex + ": Matches ", bestThread.getThread());
                }
            }
            r.endSection();

            try
            {
                ImageThread     it = thrd.getImageThread();

                if (it != null)
                {
                    r.printIdent("Image thread ", it);
                    addImageToReport(it, r);
                }
            }
            catch (CorruptDataException e)
            {
                handleError("corrupt image thread", e);
            }
            catch (DataUnavailable e)
            {
                handleError("no image thread", e);
            }
        }

        public String
        toString(
        )
        {
            StringBuffer    buf = new StringBuffer();

            try
            {
                buf.append(thrd.getName());
            }
            catch (Exception e)
            {
                buf.append("Thread name error " + e);
            }

            if (bestThread != null)
            {
                if (matchesBest())
                {
                    buf.append("\n entire stack (" + bestIndex + ") Same as " + bestThread.getName());
                }
                else
                {
                    buf.append("\n" + bestIndex + " : Matches " + bestThread.getName());
                }
            }

            // Elements up to bestIndex belong to bestThread and are left out.
            int st = bestIndex + 1;

            for (int i = st; i < stackElements.size(); ++i)
            {
                buf.append("\n" + i + " : ");
                buf.append(stackElements.get(i));
            }

            buf.append("\n  ");

            return buf.toString();
        }
    }

    private String
    showJavaStackFrame(
        Object  frame
    )
    {
        if  (frame instanceof JavaStackFrame)
        {
            JavaStackFrame  f = (JavaStackFrame)frame;
            StringBuffer    buf = new StringBuffer();

            try
            {
                JavaLocation    loc = f.getLocation();
                JavaMethod      met = loc.getMethod();

                buf.append(met.getDeclaringClass().getName());
                buf.append(".");
                buf.append(met.getName());
                buf.append(" ");
                buf.append(met.getSignature());

                try
                {
                    // A missing line number is left out without failing the frame.
                    int line = loc.getLineNumber();

                    buf.append("(" + line + ")");
                }
                catch (DTFJException e) {}
            }
            catch (DTFJException e)
            {
                // Any other missing data replaces the whole entry with a fixed text.
                return "Frame error data missing";
            }
            return buf.toString();
        }
        else
        {
            handleTypeError("Not a Java stack frame", frame);
        }

        // Reached only for objects that are not a JavaStackFrame.
        return "Not stack frame";
    }
}
