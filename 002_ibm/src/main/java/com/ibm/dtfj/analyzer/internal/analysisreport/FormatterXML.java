package com.ibm.dtfj.analyzer.internal.analysisreport;

import com.ibm.dtfj.analyzer.internal.interfaces.IFormattable;
import com.ibm.dtfj.analyzer.internal.interfaces.IFormatter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;

/**
 * This is the basic XML formatter. This can be used when the native XML format of the report 
 * is required.
 */
public class FormatterXML implements IFormatter {

    private OutputStream out;

    /**
     * Constructor
     *
     * @param out the output stream
     */
    public FormatterXML(OutputStream out) {
        this.out = out;
    }

    /**
     * Generates the output.
     * Reads off the XML reader associated with the report.
     * 
     */
    public void generateOutput(IFormattable report) throws IOException {
        generateOutput(report.getXMLReader());
    }

    /**
     * Generates the output.
     * Writes the XML file specified to the output stream.
     * 
     * @param r An XML stream
     */
    public void generateOutput(Reader r) throws IOException {
        // Skip any lines before the XML header.
        Reader cleanReader = getCleanXMLReader(r);

        // Uses the platform default charset; the writer is flushed but not closed, so the caller's
        // stream stays open.
        OutputStreamWriter w = new OutputStreamWriter(out);
        // Copies in chunks of 100 chars until read returns -1.
        char[] buf = new char[100];
        int ret;
        while ((ret = cleanReader.read(buf, 0, 100)) != -1) w.write(buf, 0, ret);
        w.flush();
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

    /**
     * Consumes the lines before the XML header until the header 
     * is found. If no header is found the returned reader is exhausted.
     * 
     * @param r An XML stream
     * @throws IOException
     */
    protected Reader getCleanXMLReader(Reader r) throws IOException {
        String line;
        BufferedReader bufferedReader=new BufferedReader(r);
        do {
            // The mark is set before each line so that reset rewinds to the start of the header
            // line, keeping "<?xml" in the output. A header line longer than 500 chars can
            // invalidate the mark and make reset throw.
            bufferedReader.mark(500);
            line = bufferedReader.readLine();
            // Input with no header returns the reader at end of stream, so nothing is written.
            if (line == null) return bufferedReader;
        } while (!line.startsWith("<?xml"));
        bufferedReader.reset();
        return bufferedReader;
    }
}
