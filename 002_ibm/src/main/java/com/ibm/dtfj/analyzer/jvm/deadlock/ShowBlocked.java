/*
 * Reports the current Java runtime's threads whose stacks match a class and method filter,
 * searched to a set depth. The setters change these filters, which are read only when
 * produceReport runs, so set them before calling it.
 */
package com.ibm.dtfj.analyzer.jvm.deadlock;

import com.ibm.dtfj.analyzer.base.AnalyzerBase;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IReport;
import com.ibm.dtfj.analyzer.util.ThreadFilter;

import java.util.Iterator;

public class ShowBlocked extends AnalyzerBase implements IReport
  {
    /** Default class, method and depth filters */
    private String cls = "*";
    private String met = "*";
    private int depth = -1;

    /* (non-Javadoc)
     * @see com.ibm.dtfj.analyzer.base.AnalyzerBase#getShortDescription()
     */
    public String getShortDescription()
      {
        return "Show blocked threads";
      }

    /* (non-Javadoc)
     * @see com.ibm.dtfj.analyzer.ext.IReport#produceReport()
     */
    public IAnalysisReport produceReport()
      {
        ThreadFilter filter = new ThreadFilter();
        Iterator threads = buildSafeIterator(getContext().getCurrentJavaRuntime().getThreads());
        // The iterator is replaced by the filtered one, so only matching threads reach the printed
        // report.
        threads = filter.threadsInMethods(threads, cls, met, depth, this);
        // The title embeds the current filters, giving "Blocked threads * *" when no setter has
        // been called.
        return filter.print("Blocked threads " + cls + " " + met, threads, -1, this);
      }

    /** The class filter */
    public void setClass(String cls)
      {
        // Used unchanged both for matching and in the report title.
        this.cls = cls;
      }

    /** The method filter */
    public void setMethod(String met)
      {
        this.met = met;
      }

    /** The maximum depth to search */
    public void setDepth(int depth)
      {
        this.depth = depth;
      }
  }
