/*
 * Wraps an Axiom SOAPEnvelopeImpl object so that it can be printed, using the same string for its
 * identity and for its value.
 */
package com.ibm.dtfj.analyzer.was.webservices.wrappers;

import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaObject;

public class SOAPEnvelopeWrapper extends ObjectWrapper {

    public void setParent(Object in) {
        super.setParent(in);
        // Any other exact class name throws IllegalArgumentException. If the class can't be read,
        // the object is accepted without a check.
        try {
            JavaObject jo = (JavaObject) in;
            String sig = jo.getJavaClass().getName();
            if (!sig.equals("org/apache/axiom/soap/impl/llom/SOAPEnvelopeImpl")) {
                throw new IllegalArgumentException("Attempting to initialize a SOAPEnvelopeWrapper with an object of type " + sig);
            }
        } catch (DTFJException e) {
            // can't make any assertions
        }
    }

    /**
     * Delegates to getStringValue, so the identity string is empty as well.
     */
    public String getIdentityString() throws DTFJException {
        return getStringValue();
    }

    // the envelope content is not reconstructed, so the value is always empty
    public String getStringValue() throws DTFJException {
        StringBuffer buf = new StringBuffer();
        return buf.toString();
    }

}
