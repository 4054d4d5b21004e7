package com.ibm.dtfj.analyzer.internal.analysisreport;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An implementation of an HTML formatter.
 * It transforms output XML into HTML without a head part using an XSL stylesheet. 
 */
public class FormatterHTMLIsa extends FormatterXSLT
{
    /**
     * Shares the plain HTML stylesheet; the only difference from FormatterHTMLPlain is the
     * includeHead parameter set to "no" below.
     */
    private static final String xsltFile = "FormatterHTMLPlain.xsl";   // Use the HTML Plain XSLT as the basis
    /**
     * Constructor
     *
     * @param out the output stream
     */
    public FormatterHTMLIsa(OutputStream out) throws IOException
    {
        // getResourceAsStream resolves the name in this class's package and yields null if the
        // resource is absent.
        super(out, FormatterHTMLIsa.class.getResourceAsStream(xsltFile));

        // Set parameters for the ISA stylesheet
        setParameter("includeHead", "no");   // Exclude <head> part of the html document
    }

}
