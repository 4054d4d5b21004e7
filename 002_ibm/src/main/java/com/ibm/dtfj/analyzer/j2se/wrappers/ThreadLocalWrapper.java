package com.ibm.dtfj.analyzer.j2se.wrappers;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.helpers.base.MapWrapperBase;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.util.AnalyzerException;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;
import com.ibm.dtfj.analyzer.util.InitializationHelper;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaThread;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Presents a java/lang/ThreadLocal as a map from each thread to its value for this variable.
 */
public class ThreadLocalWrapper extends MapWrapperBase {
	@Override
	public void setParent(Object parent) {
		super.setParent(parent);
		theJavaObject = (JavaObject)parent;
		if (!this.isInstanceOf("java/lang/ThreadLocal")) {
			throw new IllegalArgumentException("Attempting to initialize a ThreadLocalWrapper with an object of the wrong type: "+IdentityStringHelper.buildIdentString(parent));
		}
	}
	
	private InitializationHelper initializationHelper = new InitializationHelper(this) {
		@Override
		public void initialize() throws DTFJException {

			data = new Data();
			
			Iterator it = getContext().getCurrentJavaRuntime().getThreads();
			
			if (it.hasNext()) { 
				// The loop ends when getNextValidObject returns null.
				for(JavaThread th;(th=(JavaThread)getNextValidObject(it,"JavaRuntime.getThreads()",null))!=null;) {
					ObjectWrapper val = getValueForThread(th);
					if (val != null)
						data.threadsMap.put(th, val);
				}
			} else { 
				throw new AnalyzerException("JavaRuntime.getThreads() returned an empty iteator");
			}
		}
	};
	
	public class Data {
		
	    /**
	     * LinkedHashMap keeps threads in the order the runtime listed them, so reports follow that
	     * order.
	     */
	    Map threadsMap = new LinkedHashMap();
	
		Data() {
		}

		public ObjectWrapper getValueForThread(JavaThread thread) throws DTFJException {
			return (ObjectWrapper)threadsMap.get(thread);
		}
		
		public Set getThreadsWithValue() { 
			return threadsMap.keySet();
		}
		
		public int countThreadsWithValue() { 
			return threadsMap.size();
		}
	}
	
	private Data data = null;
	
	public Data getData() throws DTFJException {
		initializationHelper.checkInitialization();
		return data;
	}
		
	/**
	 * Returns the value of the thread local variable for the given thread, unwrapped from WeakRefs, etc.
	 * If the variable is not set (no entry in the list or the list does not exist) then this method will return null.
	 * @param thread
	 * @return the value, or null if not set
	 * @throws DTFJException
	 */
	public ObjectWrapper getValueForThread(JavaThread thread) throws DTFJException { 
		
		JavaObject threadObject = thread.getObject();
		return getValueForThread(threadObject);
	}
	
	/**
	 * Returns the value of the thread local variable for the given thread object, unwrapped from WeakRefs, etc.
	 * If the variable is not set (no entry in the list or the list does not exist) then this method will return null.
	 * @param threadObject
	 * @return the value, or null if not set
	 * @throws DTFJException
	 */
	public ObjectWrapper getValueForThread(JavaObject threadObject) throws DTFJException { 
		// Searches the thread's "threadLocals" table for the entry whose "referent" equals this
		// ThreadLocal, and returns that entry's "value". Returns null if the thread has no table
		// or no entry matches.
		ObjectWrapper tow = ObjectWrapper.getInstance(getContext(), threadObject);
		ObjectWrapper threadLocals = tow.getValueAtPath("threadLocals");
		if (threadLocals != null) { 
			ObjectWrapper table = threadLocals.getValueAtPath("table");
			int tableSize = table.getJavaObjectValue().getArraySize();
			JavaObject[] tableArray = new JavaObject[tableSize]; 
			// The whole table is copied; empty slots come back as null and are skipped.
			table.getJavaObjectValue().arraycopy(0, tableArray, 0, tableSize);
			for(int i=0; i<tableSize; i++) {
				JavaObject entryObj = tableArray[i];
				if (entryObj != null) { 
					ObjectWrapper entry = ObjectWrapper.getInstance(getContext(), entryObj);
					ObjectWrapper referentNav = entry.getValueAtPath("referent");
					// Entries without a referent cannot match and are skipped.
					if (referentNav != null) { 
						JavaObject referent = referentNav.getJavaObjectValue();
						
						if (theJavaObject.equals(referent)) {
							ObjectWrapper value = entry.getValueAtPath("value");
							return value;
						}
					}
				}
			}
		}
		return null;
	}
	
	/* (non-Javadoc)
	 * @see java.util.Map#entrySet()
	 */
	@Override
	public Set entrySet() {
		// Map.entrySet() cannot throw DTFJException, so an initialization failure is rethrown as
		// IllegalStateException with the original as its cause.
		try { initializationHelper.checkInitialization(); }
		catch(DTFJException e) { 
			IllegalStateException e2 = new IllegalStateException("Error during ThreadLocalWrapper initialization");
			e2.initCause(e);
			throw e2;
		}
		return data.threadsMap.entrySet();
	}
	
	@Override
	public IAnalysisReport produceReport() {
		IAnalysisReport out = allocateReport(null);
		out.startSection("List all threads with non-null value for thread-local variable " + IdentityStringHelper.buildIdentString(theJavaObject) + "  (warning: may not include default values setup with ThreadLocal.initialValue())");
		
		// Prints "(none)" when no thread has a value.
		if (size() > 0) {
			for(Iterator it=entrySet().iterator();it.hasNext();) {
				Map.Entry entry = (Map.Entry)it.next();
				out.startFormatSection("FORMAT_COLUMNS","3 1");
				out.printIdent("Thread", entry.getKey());
				ObjectWrapper value = (ObjectWrapper)entry.getValue();
				value.printValueAtPath(out, "", null);
				out.endSection();
			}
		} else {
			out.printLiteral("(none)");
		}
		
		out.endSection();
		return out;
	}
	
	private JavaObject theJavaObject;
}
