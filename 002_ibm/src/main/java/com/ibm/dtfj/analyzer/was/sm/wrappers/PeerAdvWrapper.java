/*
 * Wraps a dumped peer advertisement, type-checked when its parent is set, and reports its
 * endpoint, service name, identity and topology fields.
 */
package com.ibm.dtfj.analyzer.was.sm.wrappers;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;

public class PeerAdvWrapper extends ObjectWrapper {

	public void setParent(Object parent) {
		super.setParent(parent);
		if (!isInstanceOf("com/ibm/ws/management/discovery/protocol/PeerAdv")) {
			throw new IllegalArgumentException(
					"Attempting to initialize a PeerAdvWrapper with an object of the wrong type: "
							+ IdentityStringHelper.buildIdentString(parent));
		}
	}

	/**
	 * Fields go straight into the report with no print group, each labelled with the same path it
	 * is read from.
	 */
	public IAnalysisReport produceReport() {
		IAnalysisReport out = allocateReport(getParent());
		// Slash-separated paths step through nested fields, here the endpointAddress inside
		// endpointAdv and then the name inside serviceAdv.
		printValueAtPath(out,"endpointAdv/endpointAddress","endpointAdv/endpointAddress");
		printValueAtPath(out,"serviceAdv/name","serviceAdv/name");
		printValueAtPath(out,"name","name");
		printValueAtPath(out,"pid","pid");
		printValueAtPath(out,"cell","cell");
		printValueAtPath(out,"node","node");
		printValueAtPath(out,"role","role");
		printValueAtPath(out,"version","version");
		return out;
	}
	
	
}
