package com.ibm.dtfj.analyzer.internal.analysisreport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * An implementation of a XSL based formatter.
 * It transforms the XML (from {@link FormatterXML}) with an XSL file. 
 */
public class FormatterXSLT extends FormatterXML {

    
    /**
     * Same stream the superclass holds; kept here because the superclass field is private.
     */
    private OutputStream output = null;
    private InputStream xsltStream = null;
    /**
     * Stylesheet parameters applied to each new transformer; a later put with the same name
     * replaces the earlier value.
     */
    private HashMap mainParameters = new HashMap();
    
    /**
     * Constructor
     *
     * @param output the output stream
     * @param xsltStream A java stream of the XSLT file to use.
     */
    public FormatterXSLT(OutputStream output, InputStream xsltStream) throws IOException
    {
        super(output);
        this.output = output;
        this.xsltStream = xsltStream;
    }

    /**
     * Used to set a parameter in the output, or switch customisations on/off
     *
     * @param name Name of parameter
     * @param value Value of parameter. Either a string or a boolean.
     */
    public void setParameter(String name, Object value) {
        mainParameters.put(name, value);
    }
    
    /**
     * Converts the supplied XML file to an output format, based on the XSL
     * stylesheet used by this class
     *
     * @param inputFile The XML file
     */
    public void generateOutput(Reader inputFile) throws IOException {
        // Skip any lines before the XML header.
        Reader cleanReader = getCleanXMLReader(inputFile);

        // This overrides the superclass copy, so the inherited generateOutput(IFormattable) now
        // transforms the report XML instead of copying it.
        TransformerFactory transFactory = TransformerFactory.newInstance();
        Transformer trans;
        
        // Create the transformer with the XSL stylesheet
        try
        {
            // The stylesheet stream is read here, so a second call on the same instance reads it
            // from wherever the first call left off.
            trans = transFactory.newTransformer(new StreamSource(xsltStream));
        } catch (TransformerConfigurationException ex)
        {
            // Wrapped so that callers handle only IOException; the text keeps the stylesheet
            // location.
            throw new IOException(ex.getMessageAndLocation());
        }
        
        // also any custom parameters passed in
        Iterator it = mainParameters.keySet().iterator();
        if ((it != null) && it.hasNext()) {
            while (it.hasNext()) {
                String name = (String)it.next();
                // Values are passed as stored, so verbose and debug arrive as Boolean objects.
                trans.setParameter(name, mainParameters.get(name));
            }
        }
        
        // Transform the given input file into the correct output format
        try
        {
            StreamSource src = new StreamSource(cleanReader);
            // Output goes straight to the caller's stream, which is not closed here.
            StreamResult res = new StreamResult(output);            
            trans.transform(src, res);
        } catch (TransformerException ex)
        {
            throw new IOException("Error in XSL transformation: " + ex.getMessageAndLocation());
        } 
    }

    /**
     * Sets the 'verbose' customisation option
     *
     * @param flag true or false
     */
    public void setVerbose(boolean flag)
    {
        setParameter("verbose", new Boolean(flag));
    }

    /**
     * Sets the 'debug' customisation option
     *
     * @param flag true or false
     */
    public void setDebug(boolean flag)
    {
        setParameter("debug", new Boolean(flag));
    }

}
