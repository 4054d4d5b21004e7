/*
 * Wraps a DTFJ JavaThread so the analyzer can report a WAS thread ID for it. setParent stores the
 * thread, and both getWASThreadID and produceReport read it, so setParent must run first. One
 * report option, declared once in the static block, picks the path: either the thread object's
 * persistent hashcode is used directly, or WASThreadIDs works the ID out for the current runtime.
 * declareExtensions hooks this report in after OneJavaThread's basic thread information.
 */
package com.ibm.dtfj.analyzer.was.wrappers;

import com.ibm.dtfj.analyzer.base.SimpleAnalyzerBean;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.ext.IDeclareExtensions;
import com.ibm.dtfj.analyzer.ext.IReportOptions;
import com.ibm.dtfj.analyzer.helpers.OneJavaThread;
import com.ibm.dtfj.analyzer.internal.reportextensions.SimpleExtensionRegistry;
import com.ibm.dtfj.analyzer.was.WASThreadIDs;
import com.ibm.dtfj.analyzer.was.WASVersion;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaThread;

/**
 * This class represents a Java(TM) thread.
 * 
 */
public class OneWASThread extends SimpleAnalyzerBean implements IDeclareExtensions {

	/**
	 * Null until setParent runs, and both ID paths dereference it.
	 */
	private JavaThread theJavaThread;
	
	public String getVersion() {
		return "1.0.0.20090307"; //$NON-NLS-1$
	}

	/**
     * Always use instance access to create or retrieve existing instances so we
     * keep everything in synch
     * 
     * @param context
     * @param parent
     * @return
     */
    public static OneWASThread getInstance(IAnalyzerContext context, JavaThread parent) {
        // Goes through the inherited factory, keyed by this class name and the thread.
        return (OneWASThread) getInstance(context, OneWASThread.class.getName(), parent);
    }
    
	public void setParent(Object parent) {
		super.setParent(parent);
		// Throws ClassCastException if the parent is not a JavaThread.
		theJavaThread = (JavaThread) parent;
	}
	
	/**
	 * Static initializers run in textual order, so this must stay above the static block that
	 * declares the option on it.
	 */
	private static IReportOptions localOptions = allocateReportOptions(); 

	static {
		localOptions.declareOption(
				OneWASThread.class.getName() + ".special.was5threadid",  //$NON-NLS-1$
				"disabled",  //$NON-NLS-1$
				"Special (fast) handling for WAS thread ID - valid for WAS 5.x only"); //$NON-NLS-1$
	}
	
	public long getWASThreadID() throws DTFJException {
		// When the option is enabled, the hashcode stands in as the ID and the WASThreadIDs lookup
		// is skipped.
		if (localOptions.checkGlobalOption(OneWASThread.class.getName() + ".special.was5threadid",true)) { //$NON-NLS-1$
			return theJavaThread.getObject().getPersistentHashcode();
		} else {
			WASThreadIDs wti = WASThreadIDs.getInstance(getContext(),getContext().getCurrentJavaRuntime());
			return wti.getWASThreadID(theJavaThread);
		}

	}
	
	public IAnalysisReport produceReport() {
		IAnalysisReport out = allocateReport(null);
		// Same option check as getWASThreadID. In this branch the field is printed without
		// checking whether the runtime is WAS at all.
		if (localOptions.checkGlobalOption(OneWASThread.class.getName() + ".special.was5threadid",true)) { //$NON-NLS-1$
			try {
				out.printFieldHex(
						"WAS thread-ID (WAS5 only)",  //$NON-NLS-1$
						theJavaThread.getObject().getPersistentHashcode());
			} catch (DTFJException ex) {
				// A failed read is logged into the report under the same label, so a report is
				// still returned.
				logExceptionMessage("WAS thread-ID (WAS5 only)",ex,out); //$NON-NLS-1$
			}			
		} else {
			WASVersion wasVersion = WASVersion.getInstance(getContext(),getContext().getCurrentJavaRuntime());
			// For a non-WAS runtime this branch prints nothing, and the report comes back empty.
			if (wasVersion.isWAS()) {
				try {
					out.printFieldHex("WAS thread-ID",getWASThreadID()); //$NON-NLS-1$
				} catch (DTFJException ex) {
					logExceptionMessage("WAS thread-ID",ex,out); //$NON-NLS-1$
				}
			}
		}
		return out;
	}
	
	public void declareExtensions(
			SimpleExtensionRegistry registry) {
		
		// Registers this class as a report provider at OneJavaThread's afterBasicInfo extension
		// point.
		getReportExtensionHelper().registerReportExtensionProvider(
				OneJavaThread.class.getName()+".ep.afterBasicInfo",  //$NON-NLS-1$
				OneWASThread.class.getName(),
				5000,
				null);
	}
}
