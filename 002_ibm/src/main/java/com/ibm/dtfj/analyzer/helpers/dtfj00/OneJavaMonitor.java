/*
 * Builds a report on one JavaMonitor, which setParent stores and produceReport then reads, so
 * setParent must come first. The identity section holds the monitor name, an optional ID and the
 * locked object, or a raw-monitor note when there is none. The owner thread and the threads
 * waiting to enter or to be notified follow. Each DTFJ failure is logged under its field name and
 * the rest of the report still goes on.
 */
package com.ibm.dtfj.analyzer.helpers.dtfj00;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaMonitor;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaThread;

import java.util.Iterator;

/**
 * Java monitor report for the first version of the DTFJ API. The ID is
 * suppressed.
 */

public class OneJavaMonitor extends com.ibm.dtfj.analyzer.helpers.OneJavaMonitor {

	private JavaMonitor theJavaMonitor;
	
	public void setParent(Object theParent) {
		// With assertions enabled, a second setParent call on the same instance fails here.
		assert this.theJavaMonitor == null;
		super.setParent(theParent);
		this.theJavaMonitor = (JavaMonitor)theParent;
	}

	public IAnalysisReport produceReport() {
		IAnalysisReport out = allocateReport(this.theJavaMonitor);
		
        // Identity section of report
       	out.startIdentitySection();
        try {
        	String name = theJavaMonitor.getName();
        	out.printField("Name", (name == null ? "(no name)" : name));
        } catch (DTFJException ex) {
        	logExceptionMessage("Name", ex, out);
        }

        // Suppressed: getID() returns null in this version
        try {
        	// getID in this class always returns null, so the ID text is skipped unless a subclass
        	// overrides getID.
        	String id = this.getID();
        	if (id != null) {
        		out.printLiteral("  ID=");
            	out.printField("ID", id);
        	}
        } catch (DTFJException t) {
        	logExceptionMessage("ID", t, out);
        }
        
        out.printLiteral("  (");
        try {
	        JavaObject obj = theJavaMonitor.getObject();
	        if (null != obj) {
	        	out.printIdent("Locked Java Object", obj);
	        } else {
	        	out.printField("Locked Java Object", "(Raw monitor - no Java object)");
	        }
		} catch (NullPointerException ex) {
	        logExceptionMessage("Locked Java Object", ex, out);
		}
		out.printLiteral(")");
		out.endSection();
		
        try {
    		JavaThread th = theJavaMonitor.getOwner();
    		if (th != null) {
    			out.printIdent("Owned by", th);
    		} else {
    			  out.printField("Owned by", "(none)");
    		}
        } catch (DTFJException ex) {
			logExceptionMessage("Owned by", ex, out);
        }

        Iterator it = theJavaMonitor.getEnterWaiters();
        // A null or empty iterator prints "(none)". Otherwise the loop prints each thread and
        // stops at the first null from getNextValidObject.
        if (it != null && it.hasNext()) {
			JavaThread th;
		    while (null != (th = (JavaThread)getNextValidObject(it, "Threads Waiting to Enter", out))) {
		    	out.printIdent("Threads Waiting to Enter", th);
		    }
        } else {
            out.printField("Threads Waiting to Enter", "(none)");
        }

        it = theJavaMonitor.getNotifyWaiters();
        if (it != null && it.hasNext()) {
			JavaThread th;
		    while (null != (th = (JavaThread)getNextValidObject(it, "Threads Waiting to be Notified", out))) {
		    	out.printIdent("Threads Waiting to be Notified", th);
		    }
        } else {
            out.printField("Threads Waiting to be Notified", "(none)");
        }

		return out;
	}
	
	/**
	 * Returning null makes produceReport leave out the ID entirely.
	 */
	protected String getID() throws DTFJException {
		return null;
	}
}
