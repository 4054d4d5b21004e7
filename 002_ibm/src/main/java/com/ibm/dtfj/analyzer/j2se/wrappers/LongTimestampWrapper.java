/*
 * Wraps a long value from a dump as a millisecond timestamp: setParent rejects anything that is
 * not a long and converts the value to a Date once, and getDateValue and the identity string then
 * read that Date.
 */
package com.ibm.dtfj.analyzer.j2se.wrappers;

import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;
import com.ibm.dtfj.image.DTFJException;

import java.util.Date;

public class LongTimestampWrapper 
	extends ObjectWrapper 
{

	private Date theDate;
	
	public void setParent(Object parent) {
		try {
			super.setParent(parent);
			if (!this.isLong()) {
				throw new IllegalArgumentException("Attempting to initialize a LongTimestampWrapper with an object of the wrong type: " +
						IdentityStringHelper.buildIdentString(parent));
			}

			long ts = this.getLongValue();
			// Zero means no timestamp: getDateValue returns null and the identity string is "(0)".
			if (ts != 0) {
				theDate = new Date(ts);
			} else {
				theDate = null;
			}
		} catch (DTFJException e) {
			throw new IllegalArgumentException("Attempting to initialize a LongTimestampWrapper with an object of the wrong type: " +
					IdentityStringHelper.buildIdentString(parent));
		}
	}
	
	public Date getDateValue() throws DTFJException {
		return theDate;
	}
	
	public String getIdentityString() throws DTFJException {
		if (theDate != null) {
			return "(" + theDate.toString() + ")";
		} else {
			return "(0)";
		}
	}
}
