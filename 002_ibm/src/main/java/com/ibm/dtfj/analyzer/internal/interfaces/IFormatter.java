package com.ibm.dtfj.analyzer.internal.interfaces;

import java.io.IOException;

/**
 * this internal interface represents a subprogram that handles the output 
 * of final reports in different formats
 */
public interface IFormatter {
    /**
     * Write the final report for the given data. Output failures propagate as IOException.
     */
    public void generateOutput(IFormattable data) throws IOException;

    public void setDebug(boolean debug);

    public void setVerbose(boolean verbose);
}
