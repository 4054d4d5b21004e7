/*
 * Reports the parameters held by an Axis2 ParameterIncludeImpl object and looks up single
 * parameters by name. The parameters map is loaded lazily through an InitializationHelper, so
 * produceReport and getParameter both call checkInitialization before they touch the parameters
 * field. Before each entry's ParameterWrapper report is printed, its map key is compared with the
 * name the Parameter object holds.
 */
package com.ibm.dtfj.analyzer.was.webservices.wrappers;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.j2se.wrappers.HashMapWrapper;
import com.ibm.dtfj.analyzer.util.AnalyzerException;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;
import com.ibm.dtfj.analyzer.util.InitializationHelper;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaObject;

import java.util.Iterator;
import java.util.Map;

public class ParameterIncludeWrapper extends ObjectWrapper {

    public void setParent(Object in) {
        super.setParent(in);
        // The check compares the exact class name, so subclasses are rejected. If the class can't
        // be read, the object is accepted without a check.
        try {
            JavaObject jo = (JavaObject) in;
            String sig = jo.getJavaClass().getName();
            if (!sig.equals("org/apache/axis2/description/ParameterIncludeImpl")) {
                throw new IllegalArgumentException("Attempting to initialize a ParameterIncludeWrapper with an object of type " + sig);
            }
        } catch (DTFJException e) {
            // can't make any assertions
        }
    }

    /**
     * Assigned only in initialize, so it stays null until initialize has run.
     */
    private HashMapWrapper parameters = null;

    private InitializationHelper initializationHelper = new InitializationHelper(this) {
        public void initialize() throws DTFJException {
            // A plain ObjectWrapper over the same parent is used to reach the parameters field.
            // That field is then loaded again as a HashMapWrapper through the context.
            ObjectWrapper nav = ObjectWrapper.getInstance(ParameterIncludeWrapper.this.getContext(),
                    ParameterIncludeWrapper.this.getParent());
            ObjectWrapper f = nav.getValueAtPath("parameters");
            ParameterIncludeWrapper.this.parameters = (HashMapWrapper) ParameterIncludeWrapper.this.getContext()
                    .loadAnalyzer(HashMapWrapper.class.getName(), f.getJavaObjectValue());
        }
    };

    public IAnalysisReport produceReport() {
        IAnalysisReport out = allocateReport(getParent());
        try {
            // If the map can't be loaded, the error is logged and the report is returned with no
            // entries.
            initializationHelper.checkInitialization();
        } catch (DTFJException e) {
            logExceptionMessage("Cannot read ParameterIncludeImpl", e, out);
            return out;
        }

        Iterator it = parameters.entrySet().iterator();
        // An empty map still gives a visible line instead of a blank report.
        if (!it.hasNext()) {
            out.printLiteral("(no parameters defined)");
        }

        while (it.hasNext()) {
            Object entry = it.next();
            Map.Entry me = (Map.Entry) entry;
            ObjectWrapper key = (ObjectWrapper) me.getKey();
            ObjectWrapper val = (ObjectWrapper) me.getValue();
            printOneParameter(out, key, val);
        }
        return out;
    }

    private void printOneParameter(IAnalysisReport out, ObjectWrapper name, ObjectWrapper param) {
        try {
            // Each raw value is wrapped again as a ParameterWrapper, so its report uses that
            // class's name=value formatting.
            param = param.getObjectWrapper(ParameterWrapper.class.getName());
            String nameStr;
            if (name != null) {
                nameStr = name.getStringValue();
            } else {
                nameStr = "(null parameter name)";
            }
            String realName;
            // A null key and a null parameter both use the same placeholder text.
            if (param != null) {
                realName = param.getValueAtPath("name").getStringValue();
            } else {
                realName = "(null parameter name)";
            }

            // A mismatch throws AnalyzerException naming both strings. For example, the key
            // timeout against a Parameter named soTimeout gives "expected timeout - found
            // soTimeout".
            if (!nameStr.equals(realName)) {
                throw new AnalyzerException("Mismatched name for {0}: expected {1} - found {2}", new Object[] {
                        IdentityStringHelper.buildIdentString(param), nameStr, realName
                });
            }

            out.printReport(param.produceReport());
        } catch (DTFJException e) {
            logExceptionMessage("Cannot read Axis parameter", e, out);
        }
    }

    public ParameterWrapper getParameter(String key) throws DTFJException {
        initializationHelper.checkInitialization();

        // The String key is wrapped through the context so that it can be matched against the
        // map's ObjectWrapper keys.
        ObjectWrapper keyWrapper = ObjectWrapper.getInstance(getContext(), key);
        // null if not present - not checking for bogus keys
        ObjectWrapper w = parameters.getData().get(keyWrapper);
        // Returns null when no entry has that key.
        if (w != null) {
            return (ParameterWrapper) w.getObjectWrapper(ParameterWrapper.class.getName());
        } else {
            return null;
        }
    }

}
