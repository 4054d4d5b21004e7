/*
 * Copies every report call into a private SimpleAnalysisReport and also forwards it to an optional
 * primary report, so output can be written normally while a separate copy is kept. Each method
 * writes to the temporary report first, then to the primary one when it is non-null.
 * Section-opening methods return the primary's depth when there is one, and callers hand that
 * depth back to endSection(int). close() finishes only the temporary copy.
 */
package com.ibm.dtfj.analyzer.util;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.internal.analysisreport.SimpleAnalysisReport;
import com.ibm.dtfj.analyzer.internal.interfaces.IAnalysisReportMessages;

public class CloneReport implements IAnalysisReport, IAnalysisReportMessages {

    /**
     * The primary report to be written to
     */
    IAnalysisReport mainReport;

    /**
     * Temporary report that receives a copy of everything written
     */
    IAnalysisReportMessages tempReport = new SimpleAnalysisReport("CloneReport", "0.0", null, null);


    /**
     * @param mainReport the primary report, or null to write only to the temporary report
     */
    public CloneReport(IAnalysisReport mainReport) {
        // A null primary report is allowed; every forwarding method checks for it, so all output
        // then goes only to the temporary copy.
        this.mainReport = mainReport;
    }

    /**
     * Close the temporary report.
     * 
     * @return the report returned by closing the temporary report
     */
    public IAnalysisReport close() {
        // Only the temporary report is closed; the primary report stays open and remains the
        // caller's to close.
        IAnalysisReport report =  tempReport.close();
        return report;
    }

    public void endSection() {
        tempReport.endSection();
        if (mainReport != null) {
            mainReport.endSection();
        }
    }

    public void endSection(int depth) {
        // With a primary report, the depth passed in was returned by the primary and need not
        // match the temporary report's nesting, so the temporary copy is closed one level with the
        // no-argument form. Without a primary, the depth came from the temporary report and is
        // passed straight through.
        if (mainReport != null) {
            tempReport.endSection();
            mainReport.endSection(depth);
        }
        else {
            tempReport.endSection(depth);
        }
    }

    public void printField(String name, long value) {
        tempReport.printField(name, value);
        if (mainReport != null) {
            mainReport.printField(name, value);
        }
    }

    public void printField(String name, String value, String tag, String details) {
        tempReport.printField(name, value, tag, details);
        if (mainReport != null) {
            mainReport.printField(name, value, tag, details);
        }
    }

    public void printField(String name, String value) {
        tempReport.printField(name, value);
        if (mainReport != null) {
            mainReport.printField(name, value);
        }
    }

    public void printFieldHex(String name, long value) {
        tempReport.printFieldHex(name, value);
        if (mainReport != null) {
            mainReport.printFieldHex(name, value);
        }
    }

    public void printIdent(Object key) {
        tempReport.printIdent(key);
        if (mainReport != null) {
            mainReport.printIdent(key);
        }
    }

    public void printIdent(String name, Object refKey) {
        tempReport.printIdent(name, refKey);
        if (mainReport != null) {
            mainReport.printIdent(name, refKey);
        }
    }

    public void printLiteral(String value) {
        tempReport.printLiteral(value);
        if (mainReport != null) {
            mainReport.printLiteral(value);
        }
    }

    public void printMessage(String value, String tag) {

        tempReport.printMessage(value, tag);

        // The message is forwarded only when the primary report also implements
        // IAnalysisReportMessages; a null primary fails the instanceof test, so no separate null
        // check is needed.
        if (mainReport instanceof IAnalysisReportMessages) {
            ((IAnalysisReportMessages)mainReport).printMessage(value, tag);
        }
    }

    public void printReport(IAnalysisReport report) {
        tempReport.printReport(report);
        if (mainReport != null) {
            mainReport.printReport(report);
        }
    }

    public void printReport(String title, IAnalysisReport report, String tag) {
        tempReport.printReport(title, report, tag);
        if (mainReport != null) {
            mainReport.printReport(title, report, tag);
        }
    }

    public void printReport(String title, IAnalysisReport report) {
        tempReport.printReport(title, report);
        if (mainReport != null) {
            mainReport.printReport(title, report);
        }
    }

    public int startFormatSection(String type, String args) {
        // The temporary section is opened even when its depth is discarded, which keeps its
        // nesting in step with the primary. With a primary at depth 3 and the temporary report at
        // depth 1, this returns 3, a value the primary's endSection(int) understands.
        int depth = tempReport.startFormatSection(type, args);
        if (mainReport != null) {
            return mainReport.startFormatSection(type, args);
        }
        else {
            return depth;
        }
    }

    public int startFormatSection(String type) {
        int depth = tempReport.startFormatSection(type);
        if (mainReport != null) {
            return mainReport.startFormatSection(type);
        }
        else {
            return depth;
        }
    }

    public int startIdentitySection() {
        int depth = tempReport.startIdentitySection();
        if (mainReport != null) {
            return mainReport.startIdentitySection();
        }
        else {
            return depth;
        }
    }

    public int startSection() {
        int depth = tempReport.startSection();
        if (mainReport != null) {
            return mainReport.startSection();
        }
        else {
            return depth;
        }
    }

    public int startSection(String name, String tag) {
        int depth = tempReport.startSection(name, tag);
        if (mainReport != null) {
            return mainReport.startSection(name, tag);
        }
        else {
            return depth;
        }
    }

    public int startSection(String name) {
        int depth = tempReport.startSection(name);
        if (mainReport != null) {
            return mainReport.startSection(name);
        }
        else {
            return depth;
        }
    }

    /**
     * Delegates to the temporary report, so the text reflects only what was copied there, not the
     * primary report.
     */
    public String toString() {
        return tempReport.toString();
    }
}
