/*
 * Reports the WebSphere trace state from static fields of the ManagerAdmin class: ring buffer
 * size, entry count, trace file name and a trace specification. getTraceSpecification rebuilds the
 * specification from the enabled trace events of a ComponentManager instance. The class is not a
 * primary analyzer, and getInstance returns the context's instance for use by other analyzers.
 * printSummary runs the lazy initialization first, which sets managerAdmin.
 */
package com.ibm.dtfj.analyzer.was;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ListClassDefinitions;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapperCollection;
import com.ibm.dtfj.analyzer.j2se.wrappers.VectorWrapper;
import com.ibm.dtfj.analyzer.util.AnalyzerException;
import com.ibm.dtfj.analyzer.util.InitializationHelper;
import com.ibm.dtfj.analyzer.was.base.WASAnalyzerBase;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaRuntime;

/**
 * WAS trace analyzer
 */

public class WASTraceBasic extends WASAnalyzerBase {

	public String getVersion() {
		return "1.0.0.20091222"; //$NON-NLS-1$
	}

	public String getShortDescription() {
		return getString("WASTraceBasic.1"); //$NON-NLS-1$
	}

	public boolean isPrimaryAnalyzer() {
		return false;
	}

	public static WASTraceBasic getInstance(IAnalyzerContext context, JavaRuntime parent) {
		return (WASTraceBasic)getInstance(context, WASTraceBasic.class.getName(), parent);
	}

	/**
	 * Holds the ManagerAdmin class definition; set by initialize and read only through static
	 * field paths.
	 */
	private ObjectWrapper managerAdmin;
	
	private InitializationHelper initializationHelper = new InitializationHelper(this) {
		public void initialize() throws DTFJException {
			ObjectWrapperCollection managerAdmins = ListClassDefinitions.getInstance(getContext(), "com/ibm/ejs/ras/ManagerAdmin");
			managerAdmin = managerAdmins.getObjectWrapper(-1);
		}
	};

	/**
	 * Prints a high-level summary of the trace state
	 * @param out
	 */
	public void printSummary(IAnalysisReport out) {
		try {
			initializationHelper.checkInitialization();
		} catch (DTFJException e) {
			logExceptionMessage("WASTraceBasic.Cannot_initialize_the_WASTraceBasic_analyzer", e, out); //$NON-NLS-1$
			return;
		}
		try {
			// All three fields are read before anything is printed; if any read throws, both
			// labels below are logged with the same exception.
			ObjectWrapper size = managerAdmin.getValueAtPath("svCbuff/ivCBuff/ivSize"); //$NON-NLS-1$
			ObjectWrapper tail = managerAdmin.getValueAtPath("svCbuff/ivCBuff/ivTail"); //$NON-NLS-1$
			ObjectWrapper wrapped = managerAdmin.getValueAtPath("svCbuff/ivCBuff/ivWrapped"); //$NON-NLS-1$
			// When ivSize is null, the field "size" is printed instead.
			if (size != null) {
				out.printField("Ring buffer size", size.getIntegerValue()); //$NON-NLS-1$
			} else {
				managerAdmin.printValueAtPath(out, "Ring buffer size", "svCbuff/ivCBuff/size"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// A wrapped buffer is full, so the count is its size; otherwise tail is the index of
			// the last entry, so a tail of 41 gives 42 entries.
			if (tail != null && wrapped != null && size != null) {
				if (wrapped.getBooleanValue()) {
					out.printField("Trace entries currently in the ring buffer", size.getIntegerValue()); //$NON-NLS-1$
				} else {
					out.printField("Trace entries currently in the ring buffer", tail.getIntegerValue() + 1); //$NON-NLS-1$
				}
			} else {
				// Used when any of the three fields is null.
				managerAdmin.printValueAtPath(out, "Trace entries currently in the ring buffer", "svCbuff/ivCBuff/count"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} catch (DTFJException e) {
			logExceptionMessage("Ring buffer size", e, out); //$NON-NLS-1$
			logExceptionMessage("Trace entries currently in the ring buffer", e, out); //$NON-NLS-1$
		}
		
		// This sits outside the try block, so the file name is still printed after a ring buffer
		// failure.
		managerAdmin.printValueAtPath(out, "Trace file name", "svTraceFileName"); //$NON-NLS-1$ //$NON-NLS-2$
		
		try {

			out.printField("Current trace specification", getTraceSpecification()); //$NON-NLS-1$
			
		} catch (DTFJException e) {
			logExceptionMessage("Current trace specification", e, out); //$NON-NLS-1$
		}
	}
	
	/**
	 * Builds the current trace specification from the component manager's enabled trace events
	 * @return the trace specification string
	 * @throws DTFJException
	 */
	public String getTraceSpecification() throws DTFJException {
		// Builds component=level pairs joined by ":"; an event with component "com.x.*" and ivType
		// 10 adds "com.x.*=info".
		StringBuffer buf = new StringBuffer();
		ObjectWrapperCollection col = ObjectWrapperCollection.getObjectInstances(getContext(), "com/ibm/ejs/ras/ComponentManager"); //$NON-NLS-1$
		// If there is no ComponentManager instance, an AnalyzerException is thrown, which
		// printSummary logs under the specification label.
		if (col != null && col.size() != 0) {
			ObjectWrapper componentManager = col.getObjectWrapper(-1);
	
			VectorWrapper.Data traceEnableEvents = VectorWrapper.getInstance(getContext(), componentManager.getValueAtPath("traceEnableEvents").getJavaObjectValue()).getData(); //$NON-NLS-1$
			
			// An empty event vector yields "*=OFF".
			if (traceEnableEvents.size() == 0) {
				buf.append("*=OFF"); //$NON-NLS-1$
			}
			
			for (int i=0; i<traceEnableEvents.size(); i++) {
				ObjectWrapper te = traceEnableEvents.elementAt(i);
				// Null elements add nothing; the ":" separator depends only on the index i.
				if (te != null) {
					if (i>0) { buf.append(":"); } //$NON-NLS-1$
					ObjectWrapper comp = te.getValueAtPath("ivComponent"); //$NON-NLS-1$
					buf.append(comp.getStringValue() + "="); //$NON-NLS-1$
					ObjectWrapper type = te.getValueAtPath("ivType"); //$NON-NLS-1$
					// ivType is used directly as the array index, so 0 gives "dump" and 16 gives
					// "off".
					buf.append(LevelNames[type.getIntegerValue()]);
				}
			}
			return buf.toString();
		} else {
			throw new AnalyzerException("No trace specification found"); //$NON-NLS-1$
		}
	}

	/**
	 * Seventeen level names indexed by a trace event's ivType, from index 0 to index 16.
	 */
	private final String[] LevelNames = new String[] {
			"dump", "all", "finest", "debug", "finer", "entryExit", "fine", "event", "detail", "config", "info", "audit", "warning", "severe", "error", "fatal", "off" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$ //$NON-NLS-14$ //$NON-NLS-15$ //$NON-NLS-16$ //$NON-NLS-17$
	};

}
