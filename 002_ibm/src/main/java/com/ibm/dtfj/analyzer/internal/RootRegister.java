/*
 * Describes a root held in a thread's register, labelled by thread name and register name. A
 * corrupt thread name is replaced by placeholder text so reporting does not fail.
 */
package com.ibm.dtfj.analyzer.internal;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.internal.interfaces.IObjectSize;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.ImageRegister;
import com.ibm.dtfj.java.JavaThread;

/**
 * RootRegister - register of a thread pointing to a live object
 */
public class RootRegister extends RootBase {
	private JavaThread thr;
	private ImageRegister reg;
	
	public RootRegister(JavaThread thrd, ImageRegister reg, IObjectSize obj) {
		super(obj);
		this.thr = thrd;
		this.reg = reg;
	}
	
	public void addToReport(IAnalysisReport report) {
		String thrdName = getThreadName();
		String regName = reg.getName();
		String oname = null;
		oname = obj.toString() ;
		report.printField("REG:" + thrdName + " " + regName, oname);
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

	public String toString() {
		// For thread main, register rax and a 64-byte object this gives "Register root main:rax
		// 64".
		return "Register root " + getThreadName() + ":" + reg.getName() + " " + obj.getSize();
	}
}
