/*
 * Formats one map entry whose value is an Axis2 AxisOperation as a single identity line, printing
 * the key, then a colon, then the value.
 */
package com.ibm.dtfj.analyzer.was.webservices.wrappers;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.helpers.base.MapEntryWrapperBase;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;

public class OperationsMapEntryWrapper extends MapEntryWrapperBase {

    public void setParent(Object in) {
        super.setParent(in);
        // Despite the local name, this is the entry's value, and it must be an AxisOperation. The
        // key is not type-checked here.
        ObjectWrapper key = (ObjectWrapper) getValue();
        if (!key.isInstanceOf("org/apache/axis2/description/AxisOperation")) {
            throw new IllegalArgumentException("Attempting to initialize a OperationsMapEntryWrapper with an entry containing: "
                    + IdentityStringHelper.buildIdentString(key));
        }
    }

    public IAnalysisReport produceReport() {
        ObjectWrapper key = (ObjectWrapper) getKey();
        ObjectWrapper value = (ObjectWrapper) getValue();
        IAnalysisReport out = allocateReport(null);
        out.startIdentitySection();
        // The key is printed through QNameWrapper, which gives the {namespaceURI}localPart form.
        // The value uses the default formatting.
        key.printValueAtPath(out, "", null, QNameWrapper.class.getName());
        out.printLiteral(": ");
        value.printValueAtPath(out, "", null);
        out.endSection();
        return out;
    }

}
