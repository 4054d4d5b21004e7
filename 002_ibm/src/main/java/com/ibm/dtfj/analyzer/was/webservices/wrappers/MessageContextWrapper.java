/*
 * Reports the state of an Axis2 MessageContext object from a dump. setParent accepts only that
 * class. produceReport prints the context's flags and IDs, hands the envelope to
 * SOAPEnvelopeWrapper and the options to OptionsWrapper, and formats lastTouchedTime itself.
 */
package com.ibm.dtfj.analyzer.was.webservices.wrappers;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;
import com.ibm.dtfj.image.DTFJException;

import java.util.Date;

public class MessageContextWrapper extends ObjectWrapper {

    public void setParent(Object in) {
        super.setParent(in);
        if (!isInstanceOf("org/apache/axis2/context/MessageContext")) {
            throw new IllegalArgumentException("Attempting to initialize a MessageContextWrapper with an object of the wrong type: "
                    + IdentityStringHelper.buildIdentString(in));
        }
    }

    public IAnalysisReport produceReport() {
        IAnalysisReport out = allocateReport(getParent());
        printValueAtPath(out, "isSOAP11", "isSOAP11");
        printValueAtPath(out, "doingREST", "doingREST");
        printValueAtPath(out, "doingMTOM", "doingMTOM");
        printValueAtPath(out, "doingSwA", "doingSwA");
        printValueAtPath(out, "processingFault", "processingFault");
        printValueAtPath(out, "paused", "paused");
        printValueAtPath(out, "outputWritten", "outputWritten");
        printValueAtPath(out, "newThreadRequired", "newThreadRequired");
        printValueAtPath(out, "responseWritten", "responseWritten");
        printValueAtPath(out, "serverSide", "serverSide");
        printValueAtPath(out, "serviceContextID", "serviceContextID");

        // The envelope is printed as a single value through SOAPEnvelopeWrapper, while the options
        // below get a full nested report through printReportAtPath.
        printValueAtPath(out, "envelope", "envelope", SOAPEnvelopeWrapper.class.getName());

        printReportAtPath(out, "options", "options", OptionsWrapper.class.getName());
        printValueAtPath(out, "logCorrelationID", "logCorrelationID");
        printValueAtPath(out, "logCorrelationIDString", "logCorrelationIDString");

        // lastTouchedTime is read by hand instead of with printValueAtPath, so that a nonzero long
        // is shown as a Date. For example, 0 prints as 0, and any other value prints as
        // Date.toString in the default time zone.
        try {
            ObjectWrapper val = getValueAtPath("lastTouchedTime");
            if (val != null) {
                long d = val.getLongValue();
                if (d != 0) {
                    out.printField("lastTouchedTime", new Date(d).toString());
                } else {
                    out.printField("lastTouchedTime", 0L);
                }
            } else {
                // A missing field prints the text null instead of failing.
                out.printField("lastTouchedTime", "null");
            }
        } catch (DTFJException e) {
            // A read failure is logged into the report, and the report is still returned.
            logExceptionMessage("lastTouchedTime", e, out);
        }

        return out;
    }

}
