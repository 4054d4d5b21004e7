package com.ibm.dtfj.analyzer.internal.interfaces;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;

/**
 * this interface extends the IAnalysisReport interface with the method 
 * printMessage that allows analyzers to produce textual message output.
 * Reports that support message reporting implement this interface, so
 * callers can use the dynamic cast
 * <pre>
 * if (report instanceof IAnalysisReportMessages) {
 *    ((IAnalysisReportMessages)report).printMessage(...);
 * }
 * </pre>
 */
public interface IAnalysisReportMessages extends IAnalysisReport {

    /**
     * Write one text message under the given key. Only reports that implement this interface
     * accept messages.
     */
    public void printMessage(String key, String text);

}
