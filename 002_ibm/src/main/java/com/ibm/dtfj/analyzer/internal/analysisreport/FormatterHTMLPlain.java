package com.ibm.dtfj.analyzer.internal.analysisreport;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An implementation of an HTML formatter.
 * It transforms output XML into HTML using an XSL stylesheet. 
 */
public class FormatterHTMLPlain extends FormatterXSLT
{
    private static final String xsltFile = "FormatterHTMLPlain.xsl";   

    /**
     * Constructor
     *
     * @param out the output stream
     */
    public FormatterHTMLPlain(OutputStream out) throws IOException
    {
        // The stylesheet is looked up in this class's package; a missing resource yields a null
        // stream.
        super(out, FormatterHTMLPlain.class.getResourceAsStream(xsltFile));
    }

}
