/*
 * Builds a report that holds a single literal greeting line and returns it, without reading
 * anything from the dump.
 */
package com.ibm.dtfj.analyzer.was.samples;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IReport;
import com.ibm.dtfj.analyzer.ext.IWrapper;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;

/**
 * Wraps one dump object of the thread pool worker class and reports four of its fields. setParent
 * stores the object through the superclass and then throws if it is not an instance of that worker
 * class, so setParent has to succeed before produceReport reads name, number, priority and start
 * time from it.
 */
public class ThreadPoolWorkerWrapper extends ObjectWrapper implements IReport, IWrapper {
	public void setParent(Object parent) {
		super.setParent(parent);
		
		if(!isInstanceOf("com/ibm/ws/util/ThreadPool$Worker")) {
			throw new IllegalArgumentException("Attempting to initialize a ThreadPoolWorkerWrapper with an object of the wrong type " + IdentityStringHelper.buildIdentString(parent));
		}
	}

	public IAnalysisReport produceReport() {
		IAnalysisReport out = allocateReport(null);
				
		// Each label is paired with the name of the field read from the wrapped object.
		printValueAtPath(out, "Thread name", "name");
		printValueAtPath(out, "Thread number", "threadNumber");
		printValueAtPath(out, "Priority", "priority");
		printValueAtPath(out, "Start time", "startTime");
		
		return out;
	}
}
