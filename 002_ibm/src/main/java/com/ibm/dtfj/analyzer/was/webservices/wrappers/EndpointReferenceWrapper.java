/*
 * Reports on an Axis2 addressing EndpointReference object taken from a dump. setParent stores the
 * object and then rejects any other type, and produceReport prints its name, address and log
 * correlation ID string fields.
 */
package com.ibm.dtfj.analyzer.was.webservices.wrappers;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;

public class EndpointReferenceWrapper extends ObjectWrapper {

    public void setParent(Object in) {
        super.setParent(in);
        // The check runs after super.setParent, so the object is already stored when the exception
        // is thrown.
        if (!isInstanceOf("org/apache/axis2/addressing/EndpointReference")) {
            throw new IllegalArgumentException("Attempting to initialize a EndpointReferenceWrapper with an object of the wrong type: " + IdentityStringHelper.buildIdentString(in));
        }
    }

    public IAnalysisReport produceReport() {
        // Passes null to allocateReport, where MessageContextWrapper and OptionsWrapper pass the
        // parent.
        IAnalysisReport out = allocateReport(null);
        printValueAtPath(out, "name", "name");
        printValueAtPath(out, "address", "address");
        printValueAtPath(out, "logCorrelationIDString", "logCorrelationIDString");
        return out;
    }

}
