/*
 * Wraps a javax.xml.namespace.QName from a dump and builds one string from its namespaceURI and
 * localPart fields. That string serves as both its identity string and its value.
 */
package com.ibm.dtfj.analyzer.was.webservices.wrappers;

import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaObject;

public class QNameWrapper extends ObjectWrapper {

    public void setParent(Object in) {
        super.setParent(in);
        // The check compares the exact class name. If the class can't be read, the object is
        // accepted without a check.
        try {
            JavaObject jo = (JavaObject) in;
            String sig = jo.getJavaClass().getName();
            if (!sig.equals("javax/xml/namespace/QName")) {
                throw new IllegalArgumentException("Attempting to initialize a QNameWrapper with an object of type " + sig);
            }
        } catch (DTFJException e) {
            // can't make any assertions
        }
    }

    public String getIdentityString() throws DTFJException {
        return getStringValue();
    }

    /**
     * Builds {namespace}local form. For example, namespace ns with local part op gives {ns}op, and
     * an empty namespace gives {}op.
     */
    public String getStringValue() throws DTFJException {
        StringBuffer buf = new StringBuffer();
        buf.append("{");
        buf.append(getValueAtPath("namespaceURI").getStringValue());
        buf.append("}");
        buf.append(getValueAtPath("localPart").getStringValue());
        return buf.toString();
    }

}
