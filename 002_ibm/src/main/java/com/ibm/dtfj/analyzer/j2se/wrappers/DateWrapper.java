/*
 * Turns a java/util/Date found in a heap into a live java.util.Date by reading its fastTime field,
 * the milliseconds since the epoch. setParent binds the object and checks its type. getData,
 * getDateValue and getIdentityString all rebuild the value on each call rather than caching it.
 */
package com.ibm.dtfj.analyzer.j2se.wrappers;

import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.util.AnalyzerException;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaObject;

import java.util.Date;

/**
 * A wrapper for a java.util.Date
 */
public class DateWrapper extends ObjectWrapper {
	
	private JavaObject theJavaObject;

	public static DateWrapper getInstance(IAnalyzerContext context, JavaObject parent) {
		return((DateWrapper)ObjectWrapper.getInstance(context, DateWrapper.class.getName(), parent));
	}

	public void setParent(Object parent) {
		assert(theJavaObject==null);
		super.setParent(parent);
		theJavaObject = (JavaObject)parent;
		
		if (!isInstanceOf("java/util/Date")) {
			throw(new IllegalArgumentException("Attempting to initialize a DateWrapper"
					+" with an object of the wrong type: "+IdentityStringHelper.buildIdentString(parent)));
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	//
	// Retrievers
	//
	///////////////////////////////////////////////////////////////////////////////////////////
	
	public Date getData() throws DTFJException {
		ObjectWrapper ojo = ObjectWrapper.getInstance(getContext(), theJavaObject);
		ObjectWrapper fastTime = ojo.getValueAtPath("fastTime");
		// A missing fastTime field fails the read rather than defaulting to the epoch.
		if (fastTime==null) {
			throw(new AnalyzerException("DateWrapper found null epoch value in Date object"));
		}
		long val = fastTime.getLongValue();
		// Only values of zero or more are accepted; e.g. a stored -1 throws, while 0 gives the
		// epoch itself.
		if (val<0) {
			throw(new AnalyzerException("DateWrapper cannot handle negative epoch value"));
		}
		return(new Date(val));
	}
	
	public Date getDateValue() throws DTFJException {
		return(getData());
	}

	//////////////////////////////////////////////////////////////////////////////////
	//
	// ObjectWrapper methods
	//
	//////////////////////////////////////////////////////////////////////////////////
	
	public String getIdentityString() throws DTFJException {
        // Date.toString formats in the JVM's default time zone, so the same object can print
        // differently on different machines.
        return(this.getDateValue().toString());
	}

}
