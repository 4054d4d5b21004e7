package com.ibm.dtfj.analyzer.jvm.deadlock;

import com.ibm.dtfj.analyzer.base.AnalyzerBase;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyze;
import com.ibm.dtfj.analyzer.ext.IMessageLogger;
import com.ibm.dtfj.analyzer.ext.IReport;
import com.ibm.dtfj.analyzer.internal.ClassNameHelper;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaLocation;
import com.ibm.dtfj.java.JavaMethod;
import com.ibm.dtfj.java.JavaMonitor;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.java.JavaStackFrame;
import com.ibm.dtfj.java.JavaThread;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.NoSuchElementException;
import java.util.Vector;

/** This analysis process scans for deadlock cycles in a JVM
 * runtime. If deadlocks are found then details are reported
 * as part of the printable output.
 */

public class Deadlock extends AnalyzerBase implements IAnalyze, IReport
  {
    /** Total deadlock cycles */
    private int totalDeadlockCycles;

    /** Hashmap of threads */
    private HashMap threads;

    /** Vector of monitors */
    private Vector monitors;

    /** Analysis rules.
     * Alerts are raised for high levels of deadlocks.
     */

    private static final String[] analysisRules =
      {
        "deadlocks > 0\tERROR",
        "deadlocks !? \tFATAL"
      };

    /** Constructor */

    public Deadlock()
      {
        // Registers the rule set under the name "default". Its rules test the deadlocks value that
        // doAnalysis returns as "deadlocks=N".
        defineRule("default", analysisRules);
      }

    /* (non-Javadoc)
     * @see com.ibm.dtfj.analyzer.base.AnalyzerBase#getShortDescription()
     */
    public String getShortDescription()
      {
        return getString("DBDA_DTFJDeadlock_shortDescription");
      }

    /* (non-Javadoc)
     * @see com.ibm.dtfj.analyzer.ext.IVersion#getVersion()
     */
    public String getVersion()
      {
        return "1.0.0.00";
      }

    /* (non-Javadoc)
     * @see com.ibm.dtfj.analyzer.ext.IAnalyze#doAnalysis()
     */
    public String[] doAnalysis()
      {
        // State is dropped before and after each pass. Every call therefore rebuilds its thread
        // and monitor tables from the current runtime instead of reusing an earlier scan.
        clearState();
        String[] ret = new String[1];
        JavaRuntime run = getContext().getCurrentJavaRuntime();
        findMonitors(run);
        // A null report makes analyzeMonitors only count cycles. Nothing is logged or printed on
        // this path.
        analyzeMonitors(null);
        // The single result has the form "deadlocks=N", where N is totalDeadlockCycles after the
        // scan.
        ret[0]="deadlocks="+totalDeadlockCycles;
        clearState();
        return ret;
      }

    /* (non-Javadoc)
     * @see com.ibm.dtfj.analyzer.ext.IReport#produceReport(java.lang.String[], java.lang.String, int)
     */
    public IAnalysisReport produceReport(String[] response, String rule, int state)
      {
        clearState();
        IAnalysisReport report = allocateReport();
        // The runtime is scanned and cycles and thread details are printed only when state is 1.
        // Any other state prints "No deadlocks" without scanning.
        if (state == 1)
          {
            findMonitors(getContext().getCurrentJavaRuntime());
            analyzeMonitors(report);
            showLocks(report);
          }
        else
          {
            report.printLiteral("No deadlocks");
          }
        clearState();
        return report;
      }

    /* (non-Javadoc)
     * @see com.ibm.dtfj.analyzer.ext.IReport#produceReport()
     */
    public IAnalysisReport produceReport()
      {
        clearState();
        IAnalysisReport report = allocateReport();
        findMonitors(getContext().getCurrentJavaRuntime());
        analyzeMonitors(report);
        showLocks(report);
        // The literal is printed only when no cycle was counted, and it comes after the thread
        // details that showLocks writes.
        if (totalDeadlockCycles <= 0)
          {
            report.printLiteral("No deadlocks");
          }
        clearState();
        return report;
      }

    /** Clear internal state.
     * called at the beginning and end of report processing.
     * Helps to avoid polluting the context with lots of redundant
     * information.
     */

    private void clearState()
      {
        // Nulling both tables lets findThread and handleJavaMonitor recreate them lazily. It also
        // leaves no wrappers holding DTFJ objects between calls.
        threads = null;
        monitors = null;
        totalDeadlockCycles = 0;
      }

    /** Find JavaMonitor information.
     * Find Java monitor information through DTFJ interface
     * looking for deadlock cycles.
     * @param run the runtime for monitors
     */

    private void findMonitors(JavaRuntime run)
      {
        try
        {
          // A NoSuchElementException from the iterator ends the scan. Monitors handled before it
          // stay recorded, and the error goes to handleError.
          Iterator it = buildSafeIterator(run.getMonitors());
          while (it.hasNext())
            {
              Object mon = it.next();
              handleJavaMonitor(mon);
            }
        } catch (NoSuchElementException e)
        {
          handleError("no monitor information", e);
        }
      }

    /** Simple descripton of a Java thread.
     * Contains a reference to the actual Java thread and information
     * about deadlock analysis. This is a transient object which
     * doesn't escape from the encosing class.
     */

    static class AThread
      {
        /** Java thread object */
        private JavaThread thrd;

        /** Monitors owned by this thread */
        private Vector ownedMonitors;

        /** Monitor that this thread is trying to enter */
        private AMonitor waitEnter;

        /** Monitor this thread is waiting to be notified on */
        private AMonitor waitNotify;

        /** Used during deadlock cycle detection */
        private boolean visited;

        /** Set to true if this thread is deadlocked */
        private boolean deadlocked;

        /** Constructor.
         * Create a wrapper around a Java thread
         * @param t a DTFJ Java thread
         */

        AThread(JavaThread t)
          {
            // findThread keeps one AThread per JavaThread. The cycle search relies on the visited
            // flag of that shared object.
            thrd=t;
          };

        /** Object identity.
         * @param other other object
         * @return true if the this is equal to the other object
         */

        public boolean equals(Object other)
          {
            // Equality is by reference to the wrapped thread, either against the JavaThread itself
            // or against another wrapper. hashCode uses the same thread, so the two stay
            // consistent.
            if (other instanceof JavaThread)
              {
                return other == thrd;
              }
            if (other instanceof AThread)
              {
                return ((AThread)other).thrd == thrd;
              }
            return false;
          }

        /** Hash code.
         * @return Hash code for this object
         */

        public int hashCode()
          {
            return thrd.hashCode();
          }

        /** Set the visited flag.
         * Used internally during deadlock cycle detection
         * @param v visited flag
         */

        public void setVisited(boolean v)
          {
            visited = v;
          }

        /** Get visited flag
         * Used internally during deadlock cycle detection
         * @return visited flag
         */

        public boolean getVisited()
          {
            return visited;
          }

        /** Set deadlocked flag.
         * Flag to indicate that this thread is part of a deadlock cycle
         * @param v deadlock flag
         */

        public void setDeadlocked(boolean v)
          {
            deadlocked = v;
          }

        /** Get deadlocked flag.
         * Check if this thread is flagged as part of a deadlock cycle
         * @return deadlock flag
         */

        public boolean getDeadlocked()
          {
            return deadlocked;
          }

        /** Add an owned monitor.
         * a thread can have zero or more monitors
         * @param m monitor
         */

        public void addMonitor(AMonitor m)
          {
            // The owned list is created on first use, so a thread that owns nothing has a null
            // list. Both owns and showLocks check for that.
            if (ownedMonitors==null)
              {
                ownedMonitors = new Vector();
              }
            ownedMonitors.add(m);
            // Ownership wins over waiting. A thread is never left waiting to enter a monitor it
            // holds, which the cycle search would otherwise count as a one-thread cycle.
            if (waitEnter == m)
              {
                waitEnter = null;
              }
          }

        /** Set the monitor that the thread is trying to enter.
         * a thread can only be trying to enter one monitor at a time.
         * a monitor is accepted and a log message produced if the thread
         * already has a monitor.
         * @param m monitor that the thread is trying to enter
         * @param d instance of the enclosing Deadlock processor used to create log messages
         */

        public void addWaitEnter(AMonitor m, Deadlock d)
          {
            // This applies the same rule from the other side: an enter wait on a monitor the
            // thread already owns is ignored.
            if (owns(m))
              {
                return;
              }
            // Only one enter target is kept. A second one is logged and replaces the first, so the
            // cycle search follows the latest.
            if (waitEnter != null)
              {
                d.logMessage(IMessageLogger.LEVEL_DBDA_TOOL_MAJOR, "Thread {0} already waiting to enter {1} now {2}", new Object[] { this, waitEnter, m}, null);
              }
            waitEnter = m;
          }

        /** Set the monitor that the thread is willing to be notified on.
         * a thread can only be willing to be notified on one monitor at a time.
         * a monitor is accepted and a log message produced if the thread
         * already has a monitor.
         * @param m monitor that the thread is willing to be notified on
         * @param d instance of the enclosing Deadlock processor used to create log messages
         */

        public void addWaitNotify(AMonitor m, Deadlock d)
          {
            // The latest notify monitor replaces any earlier one after a log message. Notify waits
            // are never followed by the cycle search.
            if (waitNotify != null)
              {
                d.logMessage(IMessageLogger.LEVEL_DBDA_TOOL_MAJOR, "Thread {0} already waiting to be notified on {1} now {2}", new Object[] { this, waitNotify, m}, null);
              }
            waitNotify=m;
          }

        /** Thread ownership.
         * Check if this thread owns the monitor
         * @param m a monitor
         * @return true if the monitor is owned by this thread
         */

        public boolean owns(AMonitor m)
          {
            if (this.ownedMonitors != null)
              {
                for (int i = 0; i < ownedMonitors.size(); i++)
                  {
                    // Comparison is by wrapper reference. A monitor matches only the AMonitor
                    // object created for it in the current scan.
                    if (ownedMonitors.get(i)==m) return true;
                  }
              }
            return false;
          }

        /** Identification.
         * Build a unique String to identify the thread
         */

        public String toString()
          {
            return IdentityStringHelper.buildIdentString(thrd);
          }
      }

    /** Simple descripton of a Java monitor.
     * Contains a reference to the actual Java monitor and information
     * about deadlock analysis. This is a transient object which
     * doesn't escape from the encosing class.
     */

    static class AMonitor
      {
        /** Java monitor object */
        private JavaMonitor mon;

        /** Thread owning this monitor if any */
        private AThread owner;

        /** Threads waiting to enter this monitor. */
        private Vector waitEnter;

        /** Threads waiting to be notified on this monitor. */
        private Vector waitNotify;

        /** Constructor.
         * Wrap a DTFJ Java monitor to perform deadlock analysis.
         * @param m DTFJ Java monitor
         */

        AMonitor(JavaMonitor m)
          {
            // handleJavaMonitor makes a new wrapper for each monitor it visits, and owner and
            // waiter links point at this object.
            mon=m;
          };

        /** Object identity.
         * The monitor can be compared with the underlying DTFJ Java monitor
         * or another instance of this monitor.
         * @param other
         * @return true if this monitor is the same as the other monitor
         */

        public boolean equals(Object other)
          {
            if (other instanceof JavaMonitor)
              {
                return other == mon;
              }
            if (other instanceof AMonitor)
              {
                return ((AMonitor)other).mon == mon;
              }
            return false;
          }

        /** Hash code.
         * @return hash code for this object
         */

        public int hashCode()
          {
            return mon.hashCode();
          }

        /** Ownership.
         * Set the thread that owns this monitor.
         * @param t
         */

        public void setOwner(AThread t)
          {
            owner = t;
          }

        /** Known owner.
         * Get the known thread that owns this monitor.
         *@return the owning thread
         */

        public AThread getOwner()
          {
            return owner;
          }

        /** Add a waiting thread.
         * Add a thread into the known list of threads waiting
         * to enter this monitor.
         * @param t a thread waiting to enter this monitor
         */

        public void addWaitEnter(AThread t)
          {
            if (waitEnter == null)
              {
                waitEnter = new Vector();
              }
            waitEnter.add(t);
          }

        /** Add a waiting thread.
         * Add a thread into this monitor known list of threads
         * willing to be notified
         * @param t a thread waiting to be notified on this monitor
         */

        public void addWaitNotify(AThread t)
          {
            if (waitNotify == null)
              {
                waitNotify = new Vector();
              }
            waitNotify.add(t);
          }

        /** Get waiting threads.
         * Get an iterator over the list of threads waiting for this monitor.
         * @return an iterator for the list of threads, null if there are no waiting threads.
         */

        public Iterator getWaitEnter()
          {
            // Callers must handle null, because the list exists only after the first waiter is
            // added.
            if (waitEnter != null)
              {
                return waitEnter.iterator();
              }
            return null;
          }

        /** Get waiting threads.
         * Get an iterator over the list of threads waiting to be notifed from this monitor.
         * @return an iterator for the list of threads, null if there are no waiting threads.
         */

        public Iterator getWaitNotify()
          {
            if (waitNotify != null)
              {
                return waitNotify.iterator();
              }
            return null;
          }

        /** Identification.
         * Build a unique String to identify the monitor.
         */

        public String toString()
          {
            return IdentityStringHelper.buildIdentString(mon);
          }
      }

    /** Find an AThread.
     * Wrap a Java thread in an AThread and return it, creating a
     * new AThread entry if necessary.
     * @param t the Java thread
     * @return AThread to wrap the Java thread.
     */

    private AThread findThread(JavaThread t)
      {
        // A LinkedHashMap keeps threads in order of first discovery, and showLocks reports them in
        // that order.
        if (threads==null)
          {
            threads = new LinkedHashMap();
          }
        // Lookup is keyed by the JavaThread. Every monitor that names the same thread shares one
        // AThread, so wait links from different monitors join into chains.
        AThread ret = (AThread)threads.get(t);
        if (ret == null)
          {
            ret = new AThread(t);
            threads.put(t,ret);
          }
        return ret;
      }

    /** Handle a Java monitor.
     * Scan through the object referenced as a monitor and identify any
     * Java monitors inside it. If a Java monitor has active owner or wait informationn
     * then it is also added to the list of Java monitors.
     * @param mon possible reference to a Java monitor
     */

    private void handleJavaMonitor(Object mon)
      {
        if (mon instanceof JavaMonitor)
          {
            // A monitor is kept only if it has an owner or at least one waiter.
            boolean active = false;
            JavaMonitor m = (JavaMonitor)mon;
            AMonitor tmon = new AMonitor(m);
            JavaThread thrd;
            // A failure reading the owner is reported, but it does not stop the waiter queues from
            // being read.
            try
            {
              thrd = m.getOwner();
              if (thrd != null)
                {
                  // The owner is recorded before the enter waiters so that addWaitEnter can see
                  // ownership and skip a self-wait.
                  AThread at = findThread(thrd);
                  tmon.setOwner(at);
                  at.addMonitor(tmon);
                  active = true;
                }
            } catch (DTFJException e)
            {
              handleError("no monitor owner", e);
            }
            try
            {
              // An error in a queue ends only that queue. Entries read before the failure are
              // kept.
              Iterator it = buildSafeIterator(m.getEnterWaiters());
              while (it.hasNext())
                {
                  JavaThread enter = (JavaThread)it.next();
                  AThread at = findThread(enter);
                  at.addWaitEnter(tmon, this);
                  tmon.addWaitEnter(at);
                  active = true;
                }
            } catch (NoSuchElementException e)
            {
              handleError("handling wait enter queue", e);
            }
            try
            {
              Iterator it = buildSafeIterator(m.getNotifyWaiters());
              while (it.hasNext())
                {
                  JavaThread notify = (JavaThread)it.next();
                  AThread at = findThread(notify);
                  // Notify waiters are recorded, but only enter waits form links in the cycle
                  // search.
                  at.addWaitNotify(tmon, this);
                  tmon.addWaitNotify(at);
                  active = true;
                }
            } catch (NoSuchElementException e)
            {
              handleError("handling wait notify queue", e);
            }
            if (active)
              {
                if (monitors == null)
                  {
                    monitors = new Vector();
                  }
                monitors.add(tmon);
              }
          }
        else
          {
            handleTypeError("Not a Java monitor", mon);
          }
      }

    /** Return a Java thread state string.
     * The state of a Java thread is defined as a base thread state
     * and a collection of optional flags. This utility produces a
     * string representation of the state encoding.
     * @param state the thread state word
     * @return a list of the base state and optional flags
     */

    public static String threadState(int state)
      {
        // Each known flag is named and cleared from state, and any bits left over are appended in
        // hex. For example, 0x405 gives "( alive runnable blockedEnter )" and 0x8001 gives "(
        // alive +0x8000)". Names appear in the order tested here, not in bit order.
        StringBuffer buf = new StringBuffer("( ");
        if ((1 & state)!=0)
          {
            buf.append("alive ");
            state &= ~1;
          }
        if ((0x400000 & state)!=0)
          {
            buf.append("native ");
            state &= ~0x400000;
          }
        if ((0x100 & state)!=0)
          {
            buf.append("objectWait ");
            state &= ~0x100;
          }
        if ((0x200000 & state)!=0)
          {
            buf.append("interrupted ");
            state &= ~0x200000;
          }
        if ((0x200 & state)!=0)
          {
            buf.append("parked ");
            state &= ~0x200;
          }
        if ((4 & state)!=0)
          {
            buf.append("runnable ");
            state &= ~4;
          }
        if ((0x40 & state)!=0)
          {
            buf.append("sleeping ");
            state &= ~0x40;
          }
        if ((0x100000 & state)!=0)
          {
            buf.append("suspended ");
            state &= ~0x100000;
          }
        if ((2 & state)!=0)
          {
            buf.append("terminated ");
            state &= ~2;
          }
        if ((0x10000000 & state)!=0)
          {
            buf.append("vendor1 ");
            // This mask equals ~0x10000000, so only the tested flag is cleared. The same holds for
            // the next two masks.
            state &= 0xefffffff;
          }
        if ((0x20000000 & state)!=0)
          {
            buf.append("vendor2 ");
            state &= 0xdfffffff;
          }
        if ((0x40000000 & state)!=0)
          {
            buf.append("vendor3 ");
            state &= 0xbfffffff;
          }
        if ((0x400 & state)!=0)
          {
            buf.append("blockedEnter ");
            state &= ~0x400;
          }
        if ((0x80 & state)!=0)
          {
            buf.append("waiting ");
            state &= ~0x80;
          }
        if ((0x10 & state)!=0)
          {
            buf.append("waitingIndefinite ");
            state &= ~0x10;
          }
        if ((0x20 & state)!=0)
          {
            buf.append("waitingTimeout ");
            state &= ~0x20;
          }
        if (state != 0)
          {
            buf.append("+0x");
            buf.append(Integer.toHexString(state));
          }
        buf.append(")");
        return buf.toString();
      }

    /** Analyse Java monitors.
     * Attempt to detect deadlock cycles in the list of known
     * Java monitors and produce a report.
     * @param report Printable output generator
     */

    private void analyzeMonitors(IAnalysisReport report)
      {
        if (monitors != null)
          {
            // visited holds the monitor path of the current chain. It is emptied before each new
            // starting monitor.
            Vector visited = new Vector();
            // Every active monitor is a starting point, so a cycle is found once from each monitor
            // that leads into it. Two threads blocked on each other's monitors add two to the
            // total, and an owning thread waiting into that cycle adds one more.
            for (int i = 0; i < monitors.size(); i++)
              {
                AMonitor mon = (AMonitor)monitors.get(i);
                analyzeMonitor(mon, visited, report);
                visited.clear();
              }
          }
      }

    /** Analyse a Java monitor.
     * Attempt to detect a deadlock cycle in the active chain
     * of Java monitors and produce a report describing it.
     * The active thread chain consists of:
     * <ul>
     * <li>{@link AMonitor}.owner -&gt; {@link AThread}.waitEnter</li>
     * </ul>
     * @param mon the monitor to check
     * @param visited list of monitors in the dependency chain
     * @param report Printable output generator
     */

    private void analyzeMonitor(AMonitor mon, Vector visited, IAnalysisReport report)
      {
        // The chain ends at a monitor with no owner, or at an owner that is not waiting to enter
        // anything.
        if (mon==null)
          {
            return;
          }
        if (mon.getOwner() != null)
          {
            visited.add(mon);
            AThread owner = mon.getOwner();
            if (owner!=null)
              {
                // Reaching a thread already on the current chain closes a cycle. visited then ends
                // with the monitor whose owner closed it.
                if (owner.getVisited())
                  {
                    // Only the owner that closes the loop is flagged here. A thread that merely
                    // leads into the cycle is not flagged. Each thread in the cycle is flagged
                    // when the search starts from a monitor it owns.
                    totalDeadlockCycles++;
                    /* deadlock detected */
                    if (report != null)
                      {
                        logMessage(IMessageLogger.LEVEL_DBDA_OBSERVATION_HIGH, "Deadlock cycle detected on monitor {0}", new Object[] {mon}, null);
                        report.printLiteral("");
                        report.printLiteral("Deadlock cycle detected");
                        for (int i = 0; i < visited.size(); i++)
                          {
                            AMonitor m = (AMonitor)visited.get(i);
                            report.startFormatSection("FORMAT_COLUMNS", "1 20 15 7");
                            report.startFormatSection("FORMAT_VERBATIM");
                            // Monitors are numbered from 0 along the chain, and each is printed
                            // with its owning thread.
                            report.printField("monitor number", i);
                            report.endSection();
                            report.printIdent("monitor",m.mon);
                            report.printIdent("is owned by thread",m.getOwner().thrd);
                            report.printLiteral("which is waiting on ...");
                            report.endSection();
                          }
                      }
                    /* note the thread in the list is deadlocked */
                    owner.setDeadlocked(true);
                  }
                else
                  {
                    // The flag is set only while the search is below this thread and is cleared on
                    // return, so it marks the current chain rather than every thread seen. Each
                    // step marks a new thread, which bounds the recursion depth by the number of
                    // threads.
                    owner.setVisited(true);
                    analyzeMonitor(owner.waitEnter, visited, report);
                    owner.setVisited(false);
                  }
              }
          }
      }

    /** Describe deadlocked threads.
     * Produces a report for any deadlocked threads that
     * gives details about the threads and the locks that they own.
     * @param report Printable output generator
     */

    private void showLocks(IAnalysisReport report)
      {
        // With no thread table, nothing is printed, not even the blank line.
        if (threads==null) return;
        report.printLiteral("");
        Iterator it = threads.values().iterator();
        while (it.hasNext())
          {
            AThread t = (AThread)it.next();
            Vector owned = t.ownedMonitors;
            // Only flagged threads are described, and only if they own at least one monitor.
            if (t.getDeadlocked() && owned != null)
              {
                IAnalysisReport report2 = getContext().allocateReport("Thread","",t.thrd);
                report2.printLiteral("owned monitors and top 2 frames on stack");
                for (int i = 0; i < owned.size(); i++)
                  {
                    report2.printIdent("owns", ((AMonitor)owned.get(i)).mon);
                  }
                // At most the top two frames are printed, numbered from 1.
                Iterator it2 = buildSafeIterator(t.thrd.getStackFrames());
                for (int indx = 0; it2.hasNext() && indx < 2; indx++)
                  {
                    JavaStackFrame f = (JavaStackFrame)it2.next();
                    report2.startSection("Frame information", "TAG_HIDETITLE");
                    report2.startFormatSection("FORMAT_COLUMNS", "3 10 3");
                    report2.printField("frame",indx+1);
                    try
                    {
                      JavaLocation loc = f.getLocation();
                      JavaMethod met = loc.getMethod();
                      report2.startFormatSection("FORMAT_VERBATIM");
                      report2.printField("class name", ClassNameHelper.makeCanonicalName(met.getDeclaringClass().getName()));
                      report2.printLiteral(".");
                      report2.printField("method name", met.getName());
                      report2.printLiteral(" ");
                      report2.printField("signature", met.getSignature());
                      report2.endSection();
                      try
                      {
                        // A missing line number only drops the line field. Other frame errors go
                        // to handleError, and the loop moves on to the next frame.
                        int line = loc.getLineNumber();
                        report2.printField("line", line);
                      } catch (DTFJException ex) { }
                    } catch (DTFJException ex)
                    {
                      handleError("Stack frame error", ex);
                    }
                    report2.endSection();
                    report2.endSection();
                  }
                report.printReport("Thread",report2);
              }
          }
      }

    /** Print an AThread list.
     * @param msg header information
     * @param it a vector iterator containing AThread instances
     * @param report Printable output generator
     */

    private void showList(String msg, Iterator it, IAnalysisReport report)
      {
        if (it==null || report == null)
          {
            return;
          }
        while (it.hasNext())
          {
            AThread t = (AThread)it.next();
            report.printLiteral("  "+msg+"  " + t);
          }
      }
  }
