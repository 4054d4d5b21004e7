/*
 * Describes a root found in a thread's stack frame. The label joins the thread name with the
 * frame's class, method and, when known, line number. Corrupt or unavailable data turns into fixed
 * placeholder text rather than an exception, so addToReport and toString do not throw those
 * checked errors.
 */
package com.ibm.dtfj.analyzer.internal;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.internal.interfaces.IObjectSize;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.java.JavaLocation;
import com.ibm.dtfj.java.JavaStackFrame;
import com.ibm.dtfj.java.JavaThread;

/**
 * RootLocal - local root of live object in a thread
 */

public class RootLocal extends RootBase {
	private JavaThread thr;
	private JavaStackFrame frame;
	
	public RootLocal(JavaThread thr, JavaStackFrame frame, IObjectSize obj) {
		super(obj);
		this.thr = thr;
		this.frame = frame;
	}
	
	public void addToReport(IAnalysisReport report) {
		String thrdName = getThreadName();
		String frameName = getFrameName();
		String oname = null;
		oname = obj.toString();
		report.printField("VAR: "+ thrdName + " " +frameName, oname);
	}

	private String getThreadName() {
		String thrdName;
		try {
			thrdName = thr.getName();
		} catch (CorruptDataException e) {
			thrdName = "Corrupt thread";
		}
		return thrdName;
	}

	private String getFrameName() {
		String frameName = null;
		try {
			JavaLocation loc = frame.getLocation(); 
			try {
				// A missing declaring class falls back to "Unknown class" but the method name is
				// still added, giving for example "Unknown class.run:42".
				frameName = ClassNameHelper.makeCanonicalName(loc.getMethod().getDeclaringClass().getName());
			} catch (DataUnavailable e) {
				frameName = "Unknown class";
			}
			frameName = frameName + "." + loc.getMethod().getName();
			try {
				// The line number is optional: when it is unavailable the label stops after the
				// method name.
				frameName = frameName + ":" + loc.getLineNumber();
			} catch (DataUnavailable e) {
			}
		} catch (CorruptDataException e) {
			// Corruption anywhere in the location replaces the whole label, discarding any part
			// already built.
			frameName = "Unknown frame";
		}
		return frameName;
	}
	public String toString() {
		return "Local root " + getThreadName() + ":" + getFrameName() + " " + obj.getSize();
	}
}
