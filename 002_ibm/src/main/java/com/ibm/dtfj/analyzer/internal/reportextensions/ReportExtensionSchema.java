/*
 * Plain record of one report provider: its analyzer name, sort order and report title.
 */
package com.ibm.dtfj.analyzer.internal.reportextensions;

public class ReportExtensionSchema {
    public String analyzerName;
    public int sortOrder;
    public String reportTitle;
}
