/*
 * Reports one JavaThread from a dump, starting with an identity line "Name (Object)". Optional
 * sections follow for basic data, the thread object, monitors, stack areas, stack frames and the
 * native thread, each switched by its own global option and emitted in that fixed order. setParent
 * stores the thread and at once links the matching OneImageThread, keeping any lookup failure so
 * getAssociatedImageThread can rethrow it later. Monitor data is fetched from AllJavaMonitors on
 * the first printMonitorInfo call and then cached. declareExtensions registers two extension
 * points, after the basic info and after the stack frames, where other code can append output.
 */
package com.ibm.dtfj.analyzer.helpers;

import com.ibm.dtfj.analyzer.base.SimpleAnalyzerBean;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.ext.IDeclareExtensions;
import com.ibm.dtfj.analyzer.ext.IReportOptions;
import com.ibm.dtfj.analyzer.internal.reportextensions.SimpleExtensionRegistry;
import com.ibm.dtfj.analyzer.util.AnalyzerException;
import com.ibm.dtfj.analyzer.util.UnexpectedNullException;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageSection;
import com.ibm.dtfj.image.ImageThread;
import com.ibm.dtfj.java.JavaMonitor;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.java.JavaStackFrame;
import com.ibm.dtfj.java.JavaThread;

import java.util.Iterator;
import java.util.Vector;

public class OneJavaThread extends SimpleAnalyzerBean implements IDeclareExtensions {
    // Characteristic Static Methods
    public static OneJavaThread getInstance (IAnalyzerContext context, JavaThread parent) {
	return (OneJavaThread) getInstance (context, OneJavaThread.class.getName(), parent);
    }


    // Characteristic Methods - Parent handling
    public void setParent (Object parent) {
	// The parent may only be set once
	assert theJavaThread == null;

	super.setParent(parent);
	theJavaThread = (JavaThread) parent;

	// With a valid parent now existing, the associated image thread can be obtained
	try {
	    // The image thread link is made here rather than on demand, and it is set both ways so the
	    // OneImageThread can refer back to this bean. A null image thread leaves the link null,
	    // which printNativeInfo later logs as an unexpected null.
	    ImageThread imth = theJavaThread.getImageThread();
	    if (imth != null) {
		associatedImageThread = OneImageThread.getInstance(getContext(), imth);
		associatedImageThread.setAssociatedJavaThread(this);
	    }
	} catch (DTFJException ex) {
	    logExceptionMessage("", ex, null);
	    // The failure is kept, so every later getAssociatedImageThread call rethrows this same
	    // exception instead of retrying the lookup.
	    associatedImageThreadProblem = ex;
	}
    }



    // Implementation - Local fields
    private JavaThread theJavaThread;

    // Monitor information, computed once by initializeMonitorInfo()
    private Vector cached_ownedMonitors             = null;
    /**
     * Each cached value has a matching problem field and done flag; a non-null problem means the
     * lookup failed and printMonitorInfo logs it instead of the value.
     */
    private DTFJException cached_ownedMonitorsProblem = null;
    private boolean cached_ownedMonitorsDone        = false;
    private JavaMonitor cached_blockedOnMonitor     = null;
    private DTFJException cached_blockedOnMonitorProblem = null;
    private boolean cached_blockedOnMonitorDone     = false;

    private OneImageThread associatedImageThread = null;
    /**
     * getAssociatedImageThread checks this problem first, so a recorded failure takes precedence
     * over any bean stored before it.
     */
    private DTFJException associatedImageThreadProblem = null;

    public OneImageThread getAssociatedImageThread () throws DTFJException {
	if (associatedImageThreadProblem != null) {
	    throw associatedImageThreadProblem;
	} else {
	    return associatedImageThread;
	}
    }




    /**
     * Turns the thread state bit set into a comma-separated list of flag names, in table order.
     */
    private final static class StateName {
	int value;
	String name;

	StateName(int value, String name) {
	    this.value = value;
	    this.name = name;
	}


	/**
	 * Example: state 0x405 has the ALIVE, RUNNABLE and BLOCKED_ON_MONITOR_ENTER bits and gives
	 * "ALIVE,BLOCKED_ON_MONITOR_ENTER,RUNNABLE", following table order rather than bit order. A
	 * bit missing from the table, such as 0x8, adds "UNKNOWN_STATE_FLAGS", and state 0 gives an
	 * empty string.
	 */
	public final static String toString (int state) {
	    boolean first = true;
	    int foundStates = 0;
	    String result = "";
	    for (int i = 0; i < theStateNames.length; i++) {
		if ((state & theStateNames[i].value) != 0) {
		    foundStates |= theStateNames[i].value;
		    if (!first) {result+=",";}
		    first = false;
		    result+=theStateNames[i].name;
		}
	    }
	    // foundStates holds only the bits the table recognises, so any difference from state means
	    // unnamed bits were set.
	    if (foundStates != state) {
		if (!first) {result+=",";}
		first = false;
		result +="UNKNOWN_STATE_FLAGS";
	    }
	    return result;
	}
    }

    /**
     * Each entry pairs one distinct bit with its name, so the order here affects only the order of
     * names in the output.
     */
    private final static StateName[] theStateNames = {
	// Sorted in name order
	new StateName(0x00000001, "ALIVE"),
	new StateName(0x00000400, "BLOCKED_ON_MONITOR_ENTER"),
	new StateName(0x00400000, "IN_NATIVE"),
	new StateName(0x00000100, "IN_OBJECT_WAIT"),
	new StateName(0x00200000, "INTERRUPTED"),
	new StateName(0x00000200, "PARKED"),
	new StateName(0x00000004, "RUNNABLE"),
	new StateName(0x00000040, "SLEEPING"),
	new StateName(0x00100000, "SUSPENDED"),
	new StateName(0x00000002, "TERMINATED"),
	new StateName(0x10000000, "VENDOR_1"),
	new StateName(0x20000000, "VENDOR_2"),
	new StateName(0x40000000, "VENDOR_3"),
	new StateName(0x00000080, "WAITING"),
	new StateName(0x00000010, "WAITING_INDEFINITELY"),
	new StateName(0x00000020, "WAITING_WITH_TIMEOUT"),
    };



    private void initializeMonitorInfo () {
	// This avoids the overhead of calculating the information unless actually used

	if (cached_ownedMonitorsDone && cached_blockedOnMonitorDone) {
	    return;
	}

	// Both flags are set before the lookups, so a failing lookup is recorded once and never
	// retried.
	cached_ownedMonitorsDone = true;
	cached_blockedOnMonitorDone = true;

	// Monitors come from AllJavaMonitors for the context's current runtime, which must be a
	// JavaRuntime for this cast to succeed.
	AllJavaMonitors ajm = AllJavaMonitors.getInstance (getContext(), (JavaRuntime) getContext().getCurrentRuntime());
	try {
	    // The owned monitors are copied into a Vector held by this bean. A null result stays null,
	    // and printMonitorInfo prints "(none)" for it just as for an empty list.
	    Vector vjm = ajm.getOwnedMonitors (theJavaThread);
	    if (vjm != null) {
		Iterator it = vjm.iterator();
		cached_ownedMonitors = new Vector();
		while (it.hasNext()) {
		    JavaMonitor mon = (JavaMonitor) it.next();
		    cached_ownedMonitors.add(mon);
		}
	    } else {
		cached_ownedMonitors = null;
	    }
	} catch (DTFJException e) {
	    logExceptionMessage ("", e, null);
	    cached_ownedMonitorsProblem = e;
	}
	try {
	    // A null result is printed by printMonitorInfo as "(none)".
	    cached_blockedOnMonitor = ajm.getBlockedOnMonitor (theJavaThread);
	} catch (DTFJException e) {
	    logExceptionMessage ("", e, null);
	    cached_blockedOnMonitorProblem = e;
	}
    }



    // Report Options
    private static IReportOptions localOptions = allocateReportOptions();
    static {
	// Every section of produceReport has its own option, all defaulting to "enabled". maxframes
	// defaults to "250" and is parsed as an int when the stack frames are printed.
	localOptions.declareOption(OneJavaThread.class.getName() + ".basic", "enabled", "");
	localOptions.declareOption(OneJavaThread.class.getName() + ".object", "enabled", "");
	localOptions.declareOption(OneJavaThread.class.getName() + ".monitor", "enabled", "");
	localOptions.declareOption(OneJavaThread.class.getName() + ".stack.area", "enabled", "");
	localOptions.declareOption(OneJavaThread.class.getName() + ".stack.frames", "enabled", "");
	localOptions.declareOption(OneJavaThread.class.getName() + ".native", "enabled", "");
	localOptions.declareOption(OneJavaThread.class.getName() + ".extensions", "enabled", "");
	localOptions.declareOption(OneJavaThread.class.getName() + ".maxframes", "250", "Maximum number of stack frames to print");
    }

    /**
     * Produces an <code>IAnalysisReport</code> for the JavaThread.
     * This method uses the following analysis report options: <ul>
     * <li><tt>com.ibm.dtfj.analyzer.helpers.OneJavaThread.maxframes</tt>
     * <li><tt>com.ibm.dtfj.analyzer.helpers.OneJavaThread.basic</tt>
     * <li><tt>com.ibm.dtfj.analyzer.helpers.OneJavaThread.object</tt>
     * <li><tt>com.ibm.dtfj.analyzer.helpers.OneJavaThread.monitor</tt>
     * <li><tt>com.ibm.dtfj.analyzer.helpers.OneJavaThread.stack.area</tt>
     * <li><tt>com.ibm.dtfj.analyzer.helpers.OneJavaThread.stack.frames</tt>
     * <li><tt>com.ibm.dtfj.analyzer.helpers.OneJavaThread.native</tt>      - the native thread details
     * <li><tt>com.ibm.dtfj.analyzer.helpers.OneJavaThread.extensions</tt>  - run any extensions
     * </ul>
     */

    public IAnalysisReport produceReport () {
	// The identity section reads "Name (Object)". A null or unreadable name or object is logged in
	// its place, and the parentheses are still written.
	IAnalysisReport out = allocateReport (theJavaThread);
	out.startIdentitySection ();
	try {
	    String name = theJavaThread.getName();
	    if (name != null) {
		out.printField ("Name", name);
	    } else {
		logExceptionMessage ("Name", new UnexpectedNullException(), out);
	    }
        } catch (DTFJException ex) {
	    logExceptionMessage ("Name", ex, out);
        }
	out.printLiteral (" (");
	try {
	    JavaObject thobj = theJavaThread.getObject ();
	    if (thobj != null) {
		out.printIdent ("Object", thobj);
	    } else {
		logExceptionMessage ("Object", new UnexpectedNullException(), out);
	    }
	} catch (DTFJException ex) {
	    logExceptionMessage ("Object", ex, out);
	}
	out.printLiteral (")");
	out.endSection ();

	// Sections are emitted in this fixed order. The two extension points sit after the basic info
	// and after the stack frames, and both are skipped when the extensions option is off.
	if (localOptions.checkGlobalOption(OneJavaThread.class.getName() + ".basic", true)) {
	    printBasicInfo(out);
	}
	if (localOptions.checkGlobalOption(OneJavaThread.class.getName() + ".extensions", true)) {
	    getReportExtensionHelper().processReportExtensions(OneJavaThread.class.getName() + ".ep.afterBasicInfo", getContext(), theJavaThread, out);
	}
	if (localOptions.checkGlobalOption(OneJavaThread.class.getName() + ".object", true)) {
	    printObjectInfo(out);
	}
	if (localOptions.checkGlobalOption(OneJavaThread.class.getName() + ".monitor", true)) {
	    printMonitorInfo(out);
	}
	if (localOptions.checkGlobalOption(OneJavaThread.class.getName() + ".stack.area", true)) {
	    printStackAreaInfo (out);
	}
	if (localOptions.checkGlobalOption(OneJavaThread.class.getName() + ".stack.frames", true)) {
	    // maxframes must hold a decimal integer; otherwise Integer.parseInt throws
	    // NumberFormatException out of produceReport.
	    printStackFramesInfo (out, Integer.parseInt(localOptions.getGlobalOption(OneJavaThread.class.getName() + ".maxframes")));
	}
	if (localOptions.checkGlobalOption(OneJavaThread.class.getName() + ".extensions", true)) {
	    getReportExtensionHelper().processReportExtensions(OneJavaThread.class.getName() + ".ep.afterStackFramesInfo", getContext(), theJavaThread, out);
	}
	if (localOptions.checkGlobalOption(OneJavaThread.class.getName() + ".native", true)) {
	    printNativeInfo (out);
	}

	return out;
    }


    public void printNativeInfo (IAnalysisReport out) {
	try {
	    // Rethrows any failure recorded in setParent, which the catch below logs under "Native
	    // Thread"; a NullPointerException is logged the same way rather than propagated.
	    OneImageThread oith = getAssociatedImageThread();
	    if (oith != null) {
		out.printReport ("Native Thread", oith.produceReport());
	    } else {
		logExceptionMessage ("Native Thread", new UnexpectedNullException(), out);
	    }
	} catch (DTFJException e) {
	    logExceptionMessage ("Native Thread", e, out);
	} catch (NullPointerException e) {
	    logExceptionMessage ("Native Thread", e, out);
	}
    }


    public void printStackFramesInfo (IAnalysisReport out, int maxFrames) {
	//--------------------------------------------------------
	// Print stack frames, collapsing runs of duplicate frames
	//--------------------------------------------------------

	int countFrames = 0;
	// A run of identical consecutive frames prints at most three of them: the first frame plus
	// maxDups - 1 duplicates. Example: frames A,A,A,A,A,B print A three times, then log "omitted 2
	// duplicate frames" and print B.
	int maxDups = 3;
	int countDups = 0;
	int suppressedDups = 0;
	OneJavaStackFrame previous = null;

	Iterator it = theJavaThread.getStackFrames();
	out.startSection ("Java Stack Frames");
	try {
	    if (it != null && it.hasNext()) {
		JavaStackFrame f;
		// The loop ends when getNextValidObject returns null. countFrames rises before the limit
		// test, so with maxFrames 250 the 251st frame triggers the "too long" message and only 250
		// frames are handled.
		while ((f = (JavaStackFrame) getNextValidObject (it, "Java Stack Frames", out)) != null) {
		    countFrames++;
		    if (countFrames > maxFrames) {
			Exception ex = new AnalyzerException ("Java stack frames dump is too long - output stopped at {0} frames", new Object[] {new Integer(maxFrames)});
			logExceptionMessage ("Java stack frames dump is too long", ex, out);
			break;
		    }

		    OneJavaStackFrame ojf = OneJavaStackFrame.getInstance (getContext(), f);

		    // Each frame is compared only with the frame just before it, whether that one was
		    // printed or suppressed.
		    if (previous != null && ojf.checkForDuplicate (previous)) {
			countDups++;
			if (countDups < maxDups) {
			    out.printReport (ojf.produceReport());
			} else {
			    suppressedDups++;
			}
		    } else {
			// A non-duplicate frame ends any run: the omitted count is logged before this frame is
			// printed, and the counters restart.
			if (suppressedDups > 0) {
			    Exception ex = new AnalyzerException ("Java stack frames - omitted {0} duplicate frames", new Object[] {new Integer(suppressedDups)});
			    logExceptionMessage ("Java stack frames - omitted duplicate frames", ex, out);
			    suppressedDups = 0;
			}
			countDups = 0;
			out.printReport (ojf.produceReport());
		    }
		    previous = ojf;
		}
		// Also reached after the frame-limit break, so a run cut off by the limit still has its
		// omitted count logged.
		if (suppressedDups > 0) {
		    Exception ex = new AnalyzerException ("Java stack frames - omitted {0} duplicate frames", new Object[] {new Integer(suppressedDups)});
		    logExceptionMessage ("Java stack frames - omitted duplicate frames", ex, out);
		}
	    } else {
		logExceptionMessage ("Java Stack Frames", new UnexpectedNullException(), out);
	    }
	} catch (Exception ex) { // Any failure while walking the frames is reported
	    // The section is closed after this catch, so a failure part-way through still leaves the
	    // section ended.
	    logExceptionMessage ("Java Stack Frames", ex, out);
	}
	out.endSection ();
    }


    public void printStackAreaInfo (IAnalysisReport out) {
	//--------------------------------------------------------
	// Print the stack areas
	//--------------------------------------------------------
	Iterator it = theJavaThread.getStackSections();
	if (it != null && it.hasNext()) {
	    ImageSection is;
	    while ((is = (ImageSection)getNextValidObject(it, "Java Stack Area", out)) != null) {
		// Each stack section is printed as an identity line through its OneImageSection bean, with
		// no enclosing section. A null or empty iterator is logged as an unexpected null.
		out.printIdent ("Java Stack Area", OneImageSection.getInstance(getContext(), is).getParent());
	    }
	} else {
	    logExceptionMessage ("Java Stack Area", new UnexpectedNullException(), out);
	}
    }


    public void printMonitorInfo (IAnalysisReport out) {
	//--------------------------------------------------------
	// Print the information about the monitors for this thread
	//--------------------------------------------------------
	initializeMonitorInfo();
	// The caches are filled on the first call. Each field then prints its value, "(none)", or the
	// recorded lookup failure.
	if (cached_blockedOnMonitorProblem == null) {
	    if (cached_blockedOnMonitor != null) {
		out.printIdent ("Currently waiting on", cached_blockedOnMonitor);
	    } else {
		out.printField ("Currently waiting on", "(none)");
	    }
	} else {
	    logExceptionMessage ("Currently waiting on", cached_blockedOnMonitorProblem, out);
	}
	if (cached_ownedMonitorsProblem == null) {
	    // A null list and an empty list both print "(none)"; otherwise each owned monitor gets its
	    // own identity line under the same label.
	    if (cached_ownedMonitors != null) {
		Iterator it = cached_ownedMonitors.iterator();
		if (!it.hasNext()) {
		    out.printField ("Currently holding monitors", "(none)");
		}
		while (it.hasNext()) {
		    out.printIdent ("Currently holding monitors", it.next());
		}
	    } else {
		out.printField ("Currently holding monitors", "(none)");
	    }
	} else {
	    logExceptionMessage ("Currently holding monitors", cached_ownedMonitorsProblem, out);
	}
    }


    public void printObjectInfo (IAnalysisReport out) {
	//--------------------------------------------------------
	// Print the information about the thread object
	//--------------------------------------------------------

	IReportOptions subOptions = allocateReportOptions();
	// The embedded OneJavaObject report gets a fresh options set that enables its basic and fields
	// parts.
	subOptions.setOption (OneJavaObject.class.getName() + ".basic=enabled");
	subOptions.setOption (OneJavaObject.class.getName() + ".fields=enabled");
	try {
	    // A DTFJException from getObject, or a NullPointerException while embedding, is logged
	    // under "Thread object" instead of ending the report.
	    printEmbeddedReportWithOptions (out, "Thread object", OneJavaObject.class.getName(), theJavaThread.getObject(), subOptions, null);
	} catch (DTFJException ex) {
	    logExceptionMessage ("Thread object", ex, out);
	} catch (NullPointerException e) {
	    logExceptionMessage ("Thread object", e, out);
	}
    }


    public void printBasicInfo (IAnalysisReport out) {
	//--------------------------------------------------------
	// Print the basic information about the thread
	//--------------------------------------------------------

	out.startFormatSection("FORMAT_COLUMNS", "5 3"); // Tabulate the output in columns
	try {
	    // The system thread ID and the JNI environment address share the first column section.
	    // Each one is logged separately when it is null or unreadable.
	    ImageThread imth = theJavaThread.getImageThread ();
	    if (imth != null) {
		out.printIdent ("System thread ID", imth);
	    } else {
	        logExceptionMessage ("System thread ID", new UnexpectedNullException(), out);
	    }
	} catch (DTFJException ex) {
	    logExceptionMessage ("System thread ID", ex, out);
	}

	try {
	    ImagePointer jni = theJavaThread.getJNIEnv ();
	    if (jni != null) {
		out.printFieldHex ("JNI", jni.getAddress());
	    } else {
                logExceptionMessage ("JNI", new UnexpectedNullException(), out);
	    }
	} catch (DTFJException ex) {
	    logExceptionMessage ("JNI", ex, out);
	}

	out.endSection ();

	out.startFormatSection("FORMAT_COLUMNS", "5 3"); // Tabulate the output in columns
	// State is a set of flags, so it is shown both as hex and as flag names
	try {
	    int state = theJavaThread.getState();
	    // A nested verbatim section keeps the hex state and its flag names together; for state 0x5
	    // the names part reads "(ALIVE,RUNNABLE)".
	    out.startFormatSection("FORMAT_VERBATIM");
	    out.printLiteral("State: ");
	    out.printFieldHex ("State", state);
	    out.printLiteral (" (");
	    out.printField ("State As String", StateName.toString(state));
	    out.printLiteral (")");
	    out.endSection();
	} catch (DTFJException ex) {
	    logExceptionMessage ("State", ex, out);
	}
	try {
	    out.printField ("Priority", theJavaThread.getPriority());
	} catch (DTFJException ex) {
	    logExceptionMessage ("Priority", ex, out);
	}
	out.endSection ();
    }


    /**
     * Registers the two extension point names that produceReport later passes to
     * processReportExtensions.
     */
    public void declareExtensions (SimpleExtensionRegistry registry) {
	// Can advertise this extension point:
	getReportExtensionHelper().registerReportExtensionPoint(OneJavaThread.class.getName() + ".ep.afterBasicInfo");
	// Can advertise this extension point:
	getReportExtensionHelper().registerReportExtensionPoint(OneJavaThread.class.getName() + ".ep.afterStackFramesInfo");
    }
}
