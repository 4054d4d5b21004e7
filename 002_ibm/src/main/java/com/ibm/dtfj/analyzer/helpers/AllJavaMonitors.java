package com.ibm.dtfj.analyzer.helpers;

import com.ibm.dtfj.analyzer.base.SimpleAnalyzerBean;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.util.AnalyzerException;
import com.ibm.dtfj.analyzer.util.UnexpectedNullException;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaMonitor;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.java.JavaThread;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * 
 * This class gathers all Java monitors belonging to a JavaRuntime.
 * 
 * It also keeps the information about monitors being held or waited for by each JavaThread.
 * 
 * It produces an embedded report that contains a sub report about each monitor.
 * 
 *
 */
public class AllJavaMonitors extends SimpleAnalyzerBean {
	
	// Constructors & parent:
	
	public static AllJavaMonitors getInstance(IAnalyzerContext context, JavaRuntime parent) 
	{
		return (AllJavaMonitors)getInstance(context, AllJavaMonitors.class.getName(), parent);
	}

	/**
	 * Header: synONRelationship
	 */
	public void setParent(Object parent) 
	{
		assert(theJavaRuntime == null);
		super.setParent(parent);
		theJavaRuntime = (JavaRuntime)parent;
		// no child initialization
	}
	
	private JavaRuntime theJavaRuntime;
	
	// Results of initialization:
	
	private Hashtable owningThreads = new Hashtable();
	private Hashtable blockedOnThreads = new Hashtable();
	private DTFJException initializeMonitorInfoProblem = null;
	private boolean initializeMonitorInfoDone = false;
	
	/**
	 * Method AllJavaMonitors.initializeMonitorInfo
	 * 
	 * Creates information about inter thread monitor ownership from the data presented in JavaMonitors.
	 */
	public void initializeMonitorInfo() 
	{
		// The done flag is set before the scan, so a failed scan is never retried; later callers
		// get the stored exception instead.
		if (initializeMonitorInfoDone) {
			return;
		}
		initializeMonitorInfoDone = true;
		java.util.Iterator it = null;
		try {
			it = theJavaRuntime.getMonitors();
			JavaMonitor mon;
			while ((mon = (JavaMonitor)getNextValidObject(it, "JavaRuntime.getMonitors()", null)) != null) {
				// A monitor with no owner adds nothing to owningThreads; each owner maps to a
				// Vector of every monitor it holds.
				JavaThread th = mon.getOwner();
				if (th != null) {
					Vector v = (Vector)owningThreads.get(th);
					if (v == null) {
						v = new Vector();
						owningThreads.put(th, v);
					}
					v.add(mon);
				}
				java.util.Iterator it2 = null;
				it2 = mon.getEnterWaiters();
				JavaThread th2;
				while ((th2 = (JavaThread)getNextValidObject(it2, "JavaMonitor.getEnterWaiters()", null)) != null) {
					// A thread may be listed only once across all enter and notify waiter lists of
					// all monitors, including both lists of one monitor.
					if (blockedOnThreads.get(th2) != null) {
						// we have a problem
						throw new AnalyzerException("AllJavaMonitors.initializeMonitorInfo() found one thread blocked on more than one monitor");
					}
					blockedOnThreads.put(th2, mon);
				}
				java.util.Iterator it3 = null;
				it3 = mon.getNotifyWaiters();
				JavaThread th3;
				while ((th3 = (JavaThread)getNextValidObject(it3, "JavaMonitor.getNotifyWaiters()", null)) != null) {
					if (blockedOnThreads.get(th3) != null) {
						// we have a problem
						throw new AnalyzerException("AllJavaMonitors.initializeMonitorInfo() found one thread blocked on more than one monitor");
					}
					blockedOnThreads.put(th3, mon);
				}
			}
		} catch (DTFJException e) {
			// The first DTFJException is kept so each getter can rethrow it; maps filled before
			// the failure are left partial.
			logExceptionMessage("", e, null);
			initializeMonitorInfoProblem = e;
		}
	}

	// Interface a.k.a. what this class provides:
	
	
	/**
	 * Method AllJavaMonitors.getOwnedMonitors
	 * @param th the thread
	 * @return the vector of monitors owned by the thread, or null if it owns none
	 * @throws DTFJException - if it cannot determine the value
	 */
	public Vector getOwnedMonitors(JavaThread th) throws DTFJException 
	{
		initializeMonitorInfo();
		// Any scan failure makes every lookup throw, even for threads whose entries were recorded
		// before it.
		if (initializeMonitorInfoProblem != null) {
			throw initializeMonitorInfoProblem;
		}
		// Returns null, not an empty Vector, for a thread that owns no monitor.
		return (Vector)owningThreads.get(th);
	}
	
	/**
	 * Method AllJavaMonitors.getBlockedOnMonitor
	 * @param th the thread
	 * @return the monitor blocking the thread, otherwise null
	 * @throws DTFJException - if it cannot determine
	 */
	public JavaMonitor getBlockedOnMonitor(JavaThread th) throws DTFJException 
	{
		initializeMonitorInfo();
		if (initializeMonitorInfoProblem != null) {
			throw initializeMonitorInfoProblem;
		}
		return (JavaMonitor)blockedOnThreads.get(th);
	}

	/**
	 * Header: synProduceReport.
	 */
	public IAnalysisReport produceReport() 
	{
		IAnalysisReport out = allocateReport(null);
		java.util.Iterator it;
		
		// Unlike initializeMonitorInfo, this reads the monitors afresh and does not use the
		// ownership maps.
		it = theJavaRuntime.getMonitors();
		if (it == null || ! it.hasNext()) 
		{
			logExceptionMessage("Monitor", new UnexpectedNullException(), out);
		} 
		else 
		{
			JavaMonitor mon;
			while ((mon = (JavaMonitor)getNextValidObject(it, "Java Monitor", out)) != null) {
				printEmbeddedReport(out, "Monitor", OneJavaMonitor.class.getName(), mon, "TAG_STANDOUT");
			}
		}
		return out;
	}
}
