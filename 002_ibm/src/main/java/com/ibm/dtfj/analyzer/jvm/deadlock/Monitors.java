package com.ibm.dtfj.analyzer.jvm.deadlock;

import com.ibm.dtfj.analyzer.base.AnalyzerBase;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyze;
import com.ibm.dtfj.analyzer.ext.IReport;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaMonitor;
import com.ibm.dtfj.java.JavaRuntime;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Monitor report.
 * This report reads Java monitor information and reports summary statistics or
 * alerts are raised whenever a threshold is crossed.
 */

public class Monitors extends AnalyzerBase implements IAnalyze, IReport
  {
    /** Total java monitors */
    int totalMonitors;
    /** Total java owned monitors */
    int ownedMonitors;
    /** lowest number of threads waiting on monitors */
    int minWaiters;
    /** highest number of threads waiting on monitors */
    int maxWaiters;

    /**
     * Sum of enter waiters over all monitors.
     */
    int totalWaitEnter;

    /**
     * Number of monitors with at least one enter waiter, used as the divisor of the average in
     * printStats.
     */
    int countWaitedMons;

    /** lowest number of threads waiting for notification */
    int minNotify;
    /** highest number of threads waiting for notification */
    int maxNotify;

    /**
     * Sum of notify waiters over all monitors.
     */
    int totalWaitNotify;

    /**
     * Number of monitors with at least one notify waiter, used as the divisor of the notify
     * average.
     */
    int countNotifyMons;

    /**
     * Set after the first summary so that later calls reuse the totals instead of adding the same
     * monitors again.
     */
    boolean analyzed;

    /** Analysis rules.
     * Alerts are raised for high numbers of waiting threads or owned monitors.
     */

    private static final String[] analysisRules =
      {
        "maxWaiters \t\t> 100\tERROR",
        "maxWaiters \t\t!?\t\tFATAL",
        "totalOwnedMonitors > 100\tERROR"
      };

    /**
     * Rule set "above10" tests whether totalMonitors exceeds 10. "above100" does the same for 100.
     */
    private static String[] above10 =
      {
        "totalMonitors\t\t> 10\tTRUE"
      };

    private static String[] above100 =
      {
        "totalMonitors\t\t> 100\tTRUE"
      };

    /** Constructor */

    public Monitors()
      {
        defineRule("default", analysisRules);
        defineRule("above10", above10);
        defineRule("above100", above100);
        // Minimums start at Integer.MAX_VALUE so the first monitor sets them. With no monitors,
        // they keep that value in both the report and the analysis output.
        minWaiters = Integer.MAX_VALUE;
        minNotify = Integer.MAX_VALUE;
      }

    /* (non-Javadoc)
     * @see com.ibm.dtfj.analyzer.base.AnalyzerBase#getShortDescription()
     */
    public String getShortDescription()
      {
        return getString("DBDA_DTFJMonitors_shortDescription");
      }

    /* (non-Javadoc)
     * @see com.ibm.dtfj.analyzer.ext.IVersion#getVersion()
     */
    public String getVersion()
      {
        return "1.0.0.00";
      }

    /** Print statistics.
     * Print statistics about monitors to the supplied output report
     * @param rep the output report
     */

    private void printStats(IAnalysisReport rep)
      {
        rep.printField("Total monitors", totalMonitors);
        rep.printField("Total owned monitors", ownedMonitors);
        rep.printField("Lowest number of threads waiting on monitors", minWaiters);
        rep.printField("Highest number of threads waiting on monitors", maxWaiters);
        // The average counts only monitors that have waiters and uses integer division. For
        // example, waiters of 0, 2 and 3 give 5 / 2 = 2. The guard avoids dividing by zero when no
        // monitor has waiters.
        if (countWaitedMons > 0)
          rep.printField("Average number of threads waiting on monitors", totalWaitEnter / countWaitedMons);
        rep.printLiteral("");
        rep.printField("Lowest number of threads waiting for notification", minNotify);
        rep.printField("Highest number of threads waiting for notification", maxNotify);
        if (countNotifyMons > 0)
          rep.printField("Average number of threads waiting for notification", totalWaitNotify / countNotifyMons);
      }

    /* (non-Javadoc)
     * @see com.ibm.dtfj.analyzer.ext.IAnalyze#doAnalysis()
     */
    public String[] doAnalysis()
      {
        String[] ret = new String[4];
        JavaRuntime run = getContext().getCurrentJavaRuntime();
        summariseMonitors(run);
        ret[0]="totalMonitors="+totalMonitors;
        ret[1]="totalOwnedMonitors="+ownedMonitors;
        ret[2]="minWaiters="+minWaiters;
        ret[3]="maxWaiters="+maxWaiters;
        return ret;
      }

    /* (non-Javadoc)
     * @see com.ibm.dtfj.analyzer.ext.IReport#produceReport()
     */
    public IAnalysisReport produceReport()
      {
        summariseMonitors(getContext().getCurrentJavaRuntime());
        IAnalysisReport ret = allocateReport();
        printStats(ret);
        return ret;
      }

    /** Summarize the monitors.
     * Gather owner and waiter statistics for all monitors, once only.
     * @param run Java runtime that holds the Java monitors
     */

    private void summariseMonitors(JavaRuntime run)
      {
        if (analyzed)
          {
            return;
          }
        try
        {
          Iterator it = buildSafeIterator(run.getMonitors());
          while (it.hasNext())
            {
              Object mon = it.next();
              handleJavaMonitor(mon);
            }
        } catch (NoSuchElementException e)
        {
          handleError("no version information", e);
        }
        analyzed = true;
      }

    /** Analyse a Java monitor.
     * Summarise the monitor into the summary statistics.
     * @param mon a monitor instance to check
     */

    private void handleJavaMonitor(Object mon)
      {
        if (mon instanceof JavaMonitor)
          {
            Object thrd;
            this.totalMonitors++;
            JavaMonitor m = (JavaMonitor)mon;
            try
            {
              thrd = m.getOwner();
              if (thrd != null)
                {
                  this.ownedMonitors++;
                }
            } catch (DTFJException e)
            {
              handleError("no monitor owner", e);
            }
            try
            {
              Iterator it = buildSafeIterator(m.getEnterWaiters());
              int nWaiters = 0;
              // This is checked once, before the loop, so each monitor adds at most one.
              if (it.hasNext()) {
                countWaitedMons++;
              }
              while (it.hasNext())
                {
                  it.next();
                  nWaiters++;
                  totalWaitEnter++;
                }
              if (nWaiters > maxWaiters) {
                maxWaiters = nWaiters;
              }
              // Monitors with no waiters still take part, so the minimum is 0 whenever any monitor
              // has none.
              if (nWaiters < minWaiters) {
                minWaiters = nWaiters;
              }
            } catch (NoSuchElementException e)
            {
              // If iteration fails partway, the waiters already read stay in the total, but this
              // monitor does not update the minimum or maximum.
              handleError("no monitor waiters", e);
            }
            try
            {
              Iterator it = buildSafeIterator(m.getNotifyWaiters());
              int nNotify = 0;
              if (it.hasNext()) {
                countNotifyMons++;
                }
              while (it.hasNext()) {
                  it.next();
                  nNotify++;
                  totalWaitNotify++;
                }
              if (nNotify > maxNotify) {
                maxNotify = nNotify;
              }
              if (nNotify < minNotify) {
                minNotify = nNotify;
              }
            } catch (NoSuchElementException e)
            {
              handleError("no monitor notify waiters", e);
            }
          }
        else
          {
            handleTypeError("Not a Java monitor", mon);
          }
      }
  }
