package com.ibm.dtfj.analyzer.internal.analysisreport;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An implementation of a text formatter.
 * It transforms output XML into text using an XSL stylesheet. 
 */
public class FormatterText extends FormatterXSLT
{
    private static final String xsltFile = "FormatterText.xsl";

    /**
     * Constructor
     *
     * @param out the output stream
     */
    public FormatterText(OutputStream out) throws IOException
    {
        // Resolved relative to this package; getResourceAsStream returns null when
        // FormatterText.xsl is absent.
        super(out, FormatterText.class.getResourceAsStream(xsltFile));
    }

}
