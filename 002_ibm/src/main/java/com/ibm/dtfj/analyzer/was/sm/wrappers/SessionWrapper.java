/*
 * Wraps a dumped session object, type-checked when its parent is set, and identifies it by user
 * name and a numeric id also shown as a date.
 */
package com.ibm.dtfj.analyzer.was.sm.wrappers;

import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;
import com.ibm.dtfj.image.DTFJException;

import java.util.Date;

public class SessionWrapper extends ObjectWrapper {

	public void setParent(Object parent) {
		super.setParent(parent);
		if (!isInstanceOf("com/ibm/websphere/management/Session")) {
			throw new IllegalArgumentException(
					"Attempting to initialize a SessionWrapper with an object of the wrong type: "
							+ IdentityStringHelper.buildIdentString(parent));
		}
	}

    public String getIdentityString() throws DTFJException {
		// The id is printed twice: once as a number and once read as milliseconds since the epoch
		// by Date.
		long id = getValueAtPath("id").getLongValue();
		ObjectWrapper userNameObj = getValueAtPath("userName");
		// A missing userName becomes the text null, so an admin session with id 1000 prints as
		// Session(admin,1000,(date)), and one with no user as Session(null,1000,(date)).
		String userName = (userNameObj != null) ? userNameObj.getStringValue() : "null";
		
        Date d = new Date(id);
        return "Session("+userName+","+Long.toString(id)+",("+d.toString()+"))";        
    }
	
}
