/*
 * Wraps a dumped endpoint address, type-checked when its parent is set, and renders its protocol,
 * host, port and optional service name as one URL-like identity string.
 */
package com.ibm.dtfj.analyzer.was.sm.wrappers;

import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;
import com.ibm.dtfj.image.DTFJException;

public class EndpointAddressWrapper extends ObjectWrapper {

	public void setParent(Object parent) {
		super.setParent(parent);
		if (!isInstanceOf("com/ibm/ws/management/discovery/EndpointAddress")) {
			throw new IllegalArgumentException(
				"Attempting to initialize a EndpointAddressWrapper with an object of the wrong type: "
				+ IdentityStringHelper.buildIdentString(parent));
		}
	}
		
	public String getIdentityString() throws DTFJException {
		StringBuffer buf = new StringBuffer();
		buf.append("EndpointAddress(");
		ObjectWrapper protocol = getValueAtPath("protocol");
		// A missing protocol, host or port prints as the literal (null), so the separators always
		// stay in place.
		if(protocol != null)
			buf.append(protocol.getStringValue());
		else
			buf.append("(null)");
		buf.append("://");
		ObjectWrapper protocolHost = getValueAtPath("protocolHost");
		if(protocolHost != null)
			buf.append(protocolHost.getStringValue());
		else
			buf.append("(null)"); 
		buf.append(":");
		ObjectWrapper protocolPort = getValueAtPath("protocolPort");
		if(protocolPort != null)
			buf.append(protocolPort.getStringValue());
		else
			buf.append("(null)");
		ObjectWrapper serviceName = getValueAtPath("serviceName");
		if(serviceName != null) {
			buf.append("(");
			buf.append(serviceName.getStringValue());
			buf.append(")");
		}
		buf.append(")");
		return buf.toString();
	}

}
