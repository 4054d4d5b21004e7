/*
 * Maps Java threads to WebSphere thread IDs. Initialization detects the server level from context
 * attributes that WASVersion sets. At the 5.1 level the ID is the thread object's persistent
 * hashcode. At a later level it comes from a static thread-local field on LogRecord, wrapped as a
 * WSThreadLocalWrapper or ThreadLocalWrapper. getWASThreadID answers for one thread, and
 * produceReport tabulates every thread that holds a value in that thread-local.
 */
package com.ibm.dtfj.analyzer.was;

import static com.ibm.dtfj.analyzer.ext.IAnalysisReport.*;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapperCollection;
import com.ibm.dtfj.analyzer.j2se.wrappers.ThreadLocalWrapper;
import com.ibm.dtfj.analyzer.util.AnalyzerException;
import com.ibm.dtfj.analyzer.util.InitializationHelper;
import com.ibm.dtfj.analyzer.was.base.WASAnalyzerBase;
import com.ibm.dtfj.analyzer.was.wrappers.WSThreadLocalWrapper;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.java.JavaThread;

import java.util.Iterator;
import java.util.List;

/**
 * An analyzer showing a list of threads that have WAS thread ID information
 */

public class WASThreadIDs extends WASAnalyzerBase {

	public int getCachingPriority() {
		return 10;
	}
	
	public String getVersion() {
		return "1.0.0.20120402"; //$NON-NLS-1$
	}

	public String getShortDescription() {
		return getString("WASThreadIDs.ShortDescription"); //$NON-NLS-1$
	}
	
	public boolean isPrimaryAnalyzer() {
		return true;
	}

	/**
	 * Codes for wasType, which stays WASTYPE_NONE until initialize runs and selects the branch
	 * taken in getWASThreadID.
	 */
	private final int WASTYPE_NONE = 0;
	private final int WASTYPE_51 = 1;
	private final int WASTYPE_60_OR_ABOVE = 2;
	private int wasType = WASTYPE_NONE;

	/**
	 * Initializes the data for this analyzer
	 */
	private InitializationHelper initializationHelper = new InitializationHelper(this) {
		public void initialize() throws DTFJException {
			WASVersion wasVersion = WASVersion.getInstance(getContext(), getContext().getCurrentJavaRuntime()); 
			wasVersion.setContextAttributes();
			List attrs = getContext().getContextAttributes();
			// "was51" is tested before "was", so a list holding both is treated as 5.1.
			if (attrs.contains("was51")) { //$NON-NLS-1$
				wasType = WASTYPE_51;
			} else if (attrs.contains("was")){ //$NON-NLS-1$
				wasType = WASTYPE_60_OR_ABOVE;
			} else {
				wasType = WASTYPE_NONE;
			}

			if (wasType == WASTYPE_60_OR_ABOVE) {
				// Reads the LogRecord class definition, whose static field holds the per-thread
				// IDs.
				ObjectWrapperCollection threadIdsColl = ObjectWrapperCollection.getClassDefinitions(getContext(), "java/util/logging/LogRecord"); //$NON-NLS-1$
				ObjectWrapper instance = threadIdsColl.getObjectWrapper(-1);
				ObjectWrapper threadIdsField;
				try {
					// The field is tried as currentThreadId first; a DTFJException switches to
					// threadIds, and if that also fails the exception leaves initialize.
					threadIdsField = instance.getValueAtPath("currentThreadId"); //$NON-NLS-1$
				} catch (DTFJException e) {
					// Fall back to the alternative field name
					threadIdsField = instance.getValueAtPath("threadIds"); //$NON-NLS-1$
				}
				// The wrapper class is picked from the runtime type of the object in the field, so
				// a WSThreadLocal gets the WAS-specific wrapper.
				if (threadIdsField.isInstanceOf("com/ibm/ws/util/WSThreadLocal")) { //$NON-NLS-1$
					threadIds = (ThreadLocalWrapper)threadIdsField.getObjectWrapper(WSThreadLocalWrapper.class.getName());
				} else {
					threadIds = (ThreadLocalWrapper)threadIdsField.getObjectWrapper(ThreadLocalWrapper.class.getName()); 
				}
			}
		}
	};

	/**
	 * Only assigned in the 6.0-or-above branch, so it stays null for 5.1 and for non-WAS runtimes.
	 */
	private ThreadLocalWrapper threadIds = null;

	public static WASThreadIDs getInstance(IAnalyzerContext context, JavaRuntime parent) {
		return (WASThreadIDs)getInstance(context, WASThreadIDs.class.getName(), parent);
	}
	
	/**
	 * Return the WAS thread ID for a particular thread
	 * @param thread the thread to check
	 * @return the WAS thread ID
	 * @throws DTFJException
	 */
	public long getWASThreadID(JavaThread thread) throws DTFJException {
		JavaObject threadObject = thread.getObject();
		return getWASThreadID(threadObject);
	}
	
	/**
	 * For 5.1 the persistent hashcode is returned. Otherwise the thread's thread-local value is
	 * looked up and its "value" field is read, and a missing value, or an unrecognized runtime,
	 * gives DataUnavailable.
	 */
	public long getWASThreadID(JavaObject threadObject) throws DTFJException {
		try {
			initializationHelper.checkInitialization();
			switch(wasType) {
			case WASTYPE_51:
				return threadObject.getPersistentHashcode();
			case WASTYPE_60_OR_ABOVE:
				ObjectWrapper value = threadIds.getValueForThread(threadObject);
				if (value != null) {
					ObjectWrapper valueField = value.getValueAtPath("value"); //$NON-NLS-1$
					return valueField.getIntegerValue();
				} else {
					throw new DataUnavailable("WASThreadIDs.WASThreadIDs_did_not_find_a_non-null_WAS_thread_ID"); //$NON-NLS-1$				
				}
			default:
				throw new DataUnavailable("WASThreadIDs.Did_not_find_a_recognizable_WAS_runtime"); //$NON-NLS-1$
			}
		} catch (DTFJException e) {
			// DTFJ exceptions, including the DataUnavailable thrown above, pass through unchanged.
			throw e;
		} catch (Exception e) {
			// Any other failure, such as a runtime exception while walking fields, is wrapped in
			// an AnalyzerException with the original kept as its cause.
			AnalyzerException e2 = new AnalyzerException("WASThreadIDs.WASThreadIDs_could_not_find_a_valid_WAS_thread_ID"); //$NON-NLS-1$
			e2.initCause(e);
			throw e2;
		}
	}

	public IAnalysisReport produceReport() {
		IAnalysisReport out = allocateReport(null);
		
		try {
			initializationHelper.checkInitialization();
		
			out.startFormatSection(FORMAT_COLUMNS, "3 1 1"); //$NON-NLS-1$
				out.printLiteral("Thread name"); //$NON-NLS-1$
				out.printLiteral("WAS thread ID"); //$NON-NLS-1$
				out.printLiteral("System thread ID"); //$NON-NLS-1$
			out.endSection();

			// On a 5.1 runtime threadIds is null, so the report always shows the "no threads" line
			// even though getWASThreadID works there.
			if (threadIds != null && threadIds.size() > 0) {
				Iterator it = threadIds.getData().getThreadsWithValue().iterator();
				while(it.hasNext()) {
					JavaThread th = (JavaThread)it.next();
					// Each row has three verbatim cells with widths "3 1 1", and each cell has its
					// own try so that one failing lookup logs only that cell.
					out.startFormatSection(FORMAT_COLUMNS, "3 1 1"); //$NON-NLS-1$
					out.startFormatSection(FORMAT_VERBATIM);
					try {
						out.printField("Thread name", th.getName()); //$NON-NLS-1$
					} catch (DTFJException e) {
						logExceptionMessage("Thread name", e, out); //$NON-NLS-1$
					}
					out.endSection();
					out.startFormatSection(FORMAT_VERBATIM);
					try {
						ObjectWrapper v = threadIds.getData().getValueForThread(th);
						long id = v.getValueAtPath("value").getIntegerValue(); //$NON-NLS-1$
						// The ID is printed in hexadecimal.
						out.printFieldHex("WAS thread ID", id); //$NON-NLS-1$
					} catch (DTFJException e) {
						logExceptionMessage("WAS thread ID", e, out); //$NON-NLS-1$
					}
					out.endSection();
					out.startFormatSection(FORMAT_VERBATIM);
					try {
						out.printIdent("System thread ID", th.getImageThread()); //$NON-NLS-1$
					} catch (DTFJException e) {
						logExceptionMessage("System thread ID", e, out); //$NON-NLS-1$
					}
					out.endSection();
					out.endSection();
				}
			} else {
				out.printLiteral("(No threads found with any WAS thread IDs)"); //$NON-NLS-1$
			}
		} catch (DTFJException e) {
			logExceptionMessage("WASThreadIDs", e, out); //$NON-NLS-1$
		}
		return out;
	}

}
