/*
 * Renders one Axis2 Parameter object as name=value, adding its parameterElement in parentheses and
 * a *LOCKED* marker when the locked flag is set. getParameterValue decides which value is shown:
 * it reads the name, value and type fields, masks the value when checkMaskedField accepts the
 * name, and throws for type codes other than 0 and 1.
 */
package com.ibm.dtfj.analyzer.was.webservices.wrappers;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.util.AnalyzerException;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaObject;

public class ParameterWrapper extends ObjectWrapper {

    public void setParent(Object in) {
        super.setParent(in);
        // The check compares the exact class name. If the class can't be read, the object is
        // accepted without a check.
        try {
            JavaObject jo = (JavaObject) in;
            String sig = jo.getJavaClass().getName();
            if (!sig.equals("org/apache/axis2/description/Parameter")) {
                throw new IllegalArgumentException("Attempting to initialize a ParameterWrapper with an object of type " + sig);
            }
        } catch (DTFJException e) {
            // can't make any assertions
        }

    }

    public IAnalysisReport produceReport() {
        IAnalysisReport out = allocateReport(null);
        out.startIdentitySection();
        printValueAtPath(out, "Name", "name");
        out.printLiteral("=");

        try {
            ObjectWrapper value = getParameterValue();
            if (value == null) {
                // A missing value prints the text null.
                out.printField("", "null");
            } else if (value.getTypeSignature().equals("Ljavax.xml.namespace.QName;")) {
                value.printValueAtPath(out, "", null, QNameWrapper.class.getName());
            } else {
                value.printValueAtPath(out, "", null);
            }

            // The parenthesised part appears only when parameterElement is not null.
            ObjectWrapper parameterElement = getValueAtPath("parameterElement");
            if (parameterElement != null) {
                out.printLiteral("  (");
                printValueAtPath(out, "parameterElement", "parameterElement");
                out.printLiteral(")");
            }

            // A read error anywhere in this block skips the rest of the line.
            boolean locked = getValueAtPath("locked").getBooleanValue();
            if (locked) {
                out.printLiteral("  *LOCKED*");
            }
        } catch (DTFJException e) {
            logExceptionMessage("Axis parameter", e, out);
        }
        // This runs after a caught DTFJException too, so the identity section opened above is
        // closed.
        out.endSection();
        return out;
    }

    /**
     * @return the value of the parameter, a masked placeholder string for masked fields, or null.
     */
    public ObjectWrapper getParameterValue() throws DTFJException {
        String name = getValueAtPath("name").getStringValue();
        ObjectWrapper value = getValueAtPath("value");
        int paramType = getValueAtPath("type").getIntegerValue();

        // Type 0 accepts any object. A non-null value whose name checkMaskedField accepts is
        // replaced by the placeholder, and a null value is returned without the check.
        if (paramType == 0) {
            // type of value is Object
            if (value != null && checkMaskedField(name)) {
                return ObjectWrapper.getInstance(getContext(), "[<masked password>]");
            }
            return value;

        } else if (paramType == 1) {
            // type of value is String
            if ((value != null) && !value.isString()) {
                throw new AnalyzerException("Unexpected type for {0}: parameter type={1} but value is of type {2}", new Object[] {
                        this, new Integer(paramType), value.getTypeSignature()
                });
            }
            if (value != null && checkMaskedField(name)) {
                return ObjectWrapper.getInstance(getContext(), "[<masked password>]");
            }
            return value;

        } else {
            throw new AnalyzerException("Unexpected type for {0}: parameter type={1}", new Object[] {
                    this, new Integer(paramType)
            });
        }
    }

}
