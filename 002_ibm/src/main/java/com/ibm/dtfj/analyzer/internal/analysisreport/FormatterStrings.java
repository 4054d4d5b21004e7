package com.ibm.dtfj.analyzer.internal.analysisreport;

import com.ibm.dtfj.analyzer.internal.interfaces.IFormattable;
import com.ibm.dtfj.analyzer.internal.interfaces.IFormatter;

import java.io.IOException;
import java.io.PrintStream;

/**
 * An implementation of a strings formatter.
 * It prints the strings of the report, one per line.
 */
public class FormatterStrings implements IFormatter {

    private PrintStream out;

    /**
     * Constructor
     *
     * @param out the output stream
     */
    public FormatterStrings(PrintStream out) {
        this.out = out;
    }

    public void generateOutput(IFormattable report) throws IOException {
        // Each string goes on its own line; an empty array prints nothing but the stream is still
        // flushed.
        String[] strings = report.getStrings("");
        for (int i = 0; i < strings.length; ++i) out.println(strings[i]);
        // Flushed so the output appears even if the caller never closes the stream, which stays
        // open for further use.
        out.flush();
    }

    /**
     * Sets the 'verbose' customisation option
     *
     * @param flag true or false
     */
    public void setVerbose(boolean flag)
    {
    	// Not used
    }

    /**
     * Sets the 'debug' customisation option
     *
     * @param flag true or false
     */
    public void setDebug(boolean flag)
    {
    	// Not used
    }

}
