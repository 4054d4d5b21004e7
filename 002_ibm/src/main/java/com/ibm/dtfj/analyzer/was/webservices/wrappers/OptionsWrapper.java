/*
 * Reports an Axis2 client Options object. setParent rejects other classes. produceReport prints
 * the SOAP version URI, the inbound transport protocol and the message ID, then lists the entries
 * of the properties map.
 */
package com.ibm.dtfj.analyzer.was.webservices.wrappers;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.j2se.wrappers.HashMapWrapper;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;

public class OptionsWrapper extends ObjectWrapper {

    public void setParent(Object in) {
        super.setParent(in);
        if (!isInstanceOf("org/apache/axis2/client/Options")) {
            throw new IllegalArgumentException("Attempting to initialize a OptionsWrapper with an object of the wrong type: "
                    + IdentityStringHelper.buildIdentString(in));
        }
    }

    public IAnalysisReport produceReport() {
        IAnalysisReport out = allocateReport(getParent());
        printValueAtPath(out, "soapVersionURI", "soapVersionURI");
        printValueAtPath(out, "transportInProtocol", "transportInProtocol");
        printValueAtPath(out, "messageId", "messageId");

        // The properties field is read as a HashMapWrapper, so its entries are listed one by one
        // instead of as one value.
        printCollectionEntriesAtPath(out, "properties", "Entry", "properties", HashMapWrapper.class.getName());
        return out;
    }

}
