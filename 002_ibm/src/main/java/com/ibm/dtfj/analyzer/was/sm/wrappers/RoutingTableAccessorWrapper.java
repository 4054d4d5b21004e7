/*
 * Wraps a dumped routing table accessor, rejecting any other type when the parent is set, and
 * reports its name, process, server, session and type settings.
 */
package com.ibm.dtfj.analyzer.was.sm.wrappers;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;

public class RoutingTableAccessorWrapper extends ObjectWrapper {

	public void setParent(Object parent) {
		super.setParent(parent);
		if (!isInstanceOf("com/ibm/ws/management/RoutingTable$Accessor")) {
			throw new IllegalArgumentException(
					"Attempting to initialize a RoutingTableAccessorWrapper with an object of the wrong type: "
							+ IdentityStringHelper.buildIdentString(parent));
		}
	}

	/**
	 * Each field is printed directly into one flat report under a label equal to its path; only
	 * the session field uses a specific wrapper.
	 */
	public IAnalysisReport produceReport() {
		IAnalysisReport out = allocateReport(getParent());
		printValueAtPath(out,"name","name");
		printValueAtPath(out,"pid","pid");
		printValueAtPath(out,"serverInfo","serverInfo");
		// The session is rendered through SessionWrapper, so it appears as its user name, numeric
		// id and that id read as a date.
		printValueAtPath(out,"session","session",SessionWrapper.class.getName());
		printValueAtPath(out,"serverHostName","serverHostName");
		printValueAtPath(out,"configuredSystemName","configuredSystemName");
		printValueAtPath(out,"localType","localType");
		printValueAtPath(out,"remoteType","remoteType");
		printValueAtPath(out,"defaultType","defaultType");
		return out;
	}
	
	
}
