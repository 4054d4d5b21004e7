package com.ibm.dtfj.analyzer.internal;

/**
 * DTFJ Analyser version.
 */
public class Version {

    /**
     * PRODUCT_ID is built from these fields once, at class initialization; reassigning them
     * afterwards does not change it.
     */
    public static String PRODUCT_NAME="DumpAnalyzer";
    public static String BUILD_DATE="26 June 2015";
    public static String BUILD_TIME="11:56";
    public static String TIMESTAMP="20150626115655";
    /**
     * Version string in the format <i>Major</i>.<i>Minor</i>.<i>Tertiary</i>.<i>Timestamp</i>
     */
    public static String VERSION="2.2.2.20150626115651";

    /**
     * The product name followed by its version.
     */
    public static String PRODUCT_ID=PRODUCT_NAME+" V:"+VERSION;

}
