/*
 * Wraps a dumped object that must be of the ConfigEpoch type and names it by its version stamp
 * shown as a date.
 */
package com.ibm.dtfj.analyzer.was.sm.wrappers;

import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;
import com.ibm.dtfj.image.DTFJException;

import java.util.Date;

public class ConfigEpochWrapper extends ObjectWrapper {

	/**
	 * The parent is set first and then checked against the type path; a mismatch throws
	 * IllegalArgumentException naming the rejected object.
	 */
	public void setParent(Object parent) {
		super.setParent(parent);
		if (!isInstanceOf("com/ibm/websphere/management/repository/ConfigEpoch")) {
			throw new IllegalArgumentException(
					"Attempting to initialize a ConfigEpochWrapper with an object of the wrong type: "
							+ IdentityStringHelper.buildIdentString(parent));
		}
	}

    public String getIdentityString() throws DTFJException {
		// versionId is used as milliseconds since the epoch, so a value of 1000 prints as one
		// second past it via Date.toString in the default time zone.
		long versionId = getValueAtPath("versionId").getLongValue();
        Date d = new Date(versionId);
        return "ConfigEpoch("+d.toString()+")";  
    }

}
