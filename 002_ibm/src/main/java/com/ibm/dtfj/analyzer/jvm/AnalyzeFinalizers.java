package com.ibm.dtfj.analyzer.jvm;

import com.ibm.dtfj.analyzer.base.AnalyzerBase;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyze;
import com.ibm.dtfj.analyzer.ext.IReport;
import com.ibm.dtfj.analyzer.helpers.OneJavaClass;
import com.ibm.dtfj.analyzer.util.MarkSet;
import com.ibm.dtfj.analyzer.util.ObjectIDFactory;
import com.ibm.dtfj.analyzer.util.Scanner;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaClassLoader;
import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaRuntime;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * This class looks for objects with finalizers and reports on
 * those that appear to be eligible for finalization
 * 
 *
 */
public class AnalyzeFinalizers extends AnalyzerBase implements IAnalyze, IReport  {

	/**
	 * The phases are: 1 address scan, 2 marking from heap objects, 3 marking from class statics, 4
	 * the finalizable search.
	 */
	private static int PHASES = 4;
	
	/**
	 * Report after every REPORT_INTERVAL objects
	 */
	private static int REPORT_INTERVAL = 10000;
	
	/**
	 * Number of heap objects seen
	 */
	private int nObjects;
	
	/**
	 * Number of objects whose class has a finalizer
	 */
	private int nFinalizers;
	
	/**
	 * Number of unmarked objects with a finalizer
	 */
	private int nFinalizable;
	
	/**
	 * The mark bitmap to use
	 */
	private MarkSet marks;

	/**
	 * Table of Scanner objects for each class
	 */
	private Hashtable clsdesc = new Hashtable();
	
	/**
	 * The java/lang/Object class
	 */
	private JavaClass jloCls;

	/**
	 * Factory object for dealing with object IDs and offsets
	 */
	private ObjectIDFactory oFactory;
	
	
	/**
	 * Objects are assumed to start on 8-byte boundaries. This grain is passed to ObjectIDFactory.
	 */
	private static final int HEAP_GRAIN = 8;
	
	/**
	 * Each rule names a key that doAnalysis returns, such as corruptData, unavailableData or
	 * otherErrors.
	 */
	private static String analysisRules[] = {
		"corruptData \t\t>  0 ERROR", "corruptData \t\t!? \t FATAL",
		"unavailableData \t>  0 ERROR","unavailableData \t!?   FATAL",
		"otherErrors \t\t>  0 FATAL", "otherErrors \t\t!?   FATAL"
    };
    
	public AnalyzeFinalizers() {
		// make the default setting, the only rules
		defineRule("default", analysisRules); 
	}
    
	public String getVersion() {
		return "1.0.0.00";
	}

	public String getShortDescription() {
		return getString("DBDA_AnalyzeFinalizers_shortDescription");
	}

	
	public String[] doAnalysis() {
		// The first three keys must match the names used in analysisRules.
		String[] ret = new String[6];
		analyzeHeap(getContext().getCurrentJavaRuntime(), null);
		ret[0]= "corruptData="+getTotalCorruptDataErrors();
		ret[1]= "unavailableData="+getTotalDataUnavailable();
		ret[2]= "otherErrors="+getTotalOtherErrors();
		ret[3]= "countObjects="+nObjects;
		ret[4]= "totalFinalizers="+nFinalizers;
		ret[5]= "totalFinalizable="+nFinalizable;
		return ret;
	}

	public IAnalysisReport produceReport(String[] response, String rule, int state) {
		IAnalysisReport ret = allocateReport();
		ret.startSection("Response summary");
		for (int i = 0; i < response.length; i++) {
			ret.startFormatSection("FORMAT_VERBATIM");
			ret.printField("analysis result", response[i]);
			ret.endSection();
			ret.printLiteral("");
		}
		ret.printField("Rule", rule);
		ret.printField("response", getStateString(state));
		ret.endSection();
		return ret;
	}

	public IAnalysisReport produceReport() {
		IAnalysisReport ret = allocateReport();
		analyzeHeap(getContext().getCurrentJavaRuntime(), ret);
		return ret;
	}


	/**
	 * Analyze a Java runtime
	 * @param r - the runtime to look at
	 * @param report - report to be produced (may be null)
	 */
	private void analyzeHeap(JavaRuntime r, IAnalysisReport report) {
		// The order matters. Heaps are processed first because that creates marks and oFactory,
		// which Scanner objects need. Class statics are marked next. Only then is the mark set
		// complete enough to decide what is unreferenced.
		try {
			Iterator it = buildSafeIterator(r.getHeaps());
			while (it.hasNext()) {
				Object heap = it.next();
				processJavaHeap(heap, report);
			}
			getContext().notifyAnalysisPhase(this, 3, PHASES);
			it = r.getJavaClassLoaders();
			while(it.hasNext()) {
				Object ldr = it.next();
				if (ldr instanceof JavaClassLoader) {
					JavaClassLoader jldr = (JavaClassLoader) ldr;
					// This loop creates Scanner objects for all classes in memory.
					// Saves time in subsequent loops if the hastables are pre-populated.
					Iterator itc = buildSafeIterator(jldr.getDefinedClasses());
					while(itc.hasNext()) {
						Object cls = itc.next();
						if (cls instanceof JavaClass) {
							JavaClass jcls = (JavaClass) cls;
							scanClass(jcls);
						}
						else handleTypeError("Not a Java class", cls);
					}
				}
				else handleTypeError("Not a Java classloader", ldr);
			}
			// The second checking loop
			it = r.getHeaps();
			// An object is counted as finalizable only if no heap object or static field marked
			// it.
			while (it.hasNext()) {
				Object heap = it.next();
				findFinalizables(heap, report);
			}
		}
		catch (Exception e) {
			handleError("no version information", e);
		}
	}
	
	/**
	 * Look at what's contained inside a class
	 * @param cls - class to call out
	 */
	private void scanClass(JavaClass cls) {
		try {
			Scanner sc = expandClass(cls);
			if(sc != null) sc.markStaticReferences(cls, marks);
		}
		catch (Exception e) {
			handleError("scanClass Exception", e);
		}
	}
	
	
	/**
	 * Do the analysis on a particular Java heap
	 * @param heap - the object to examine - hopefully a JavaHeap
	 * @param report - used to contain any formatted reports
	 */
	private void processJavaHeap(Object heap, IAnalysisReport report) {
		// Created once and shared by every heap, so marks from all heaps accumulate in one set.
		if(marks == null) marks = new MarkSet(-1);
		if(heap instanceof JavaHeap) {
			JavaHeap h = (JavaHeap) heap;
			String heapName = h.getName();
			
			// We have to assume that they're *not* contiguous.
			// But we also have to assume that they have 8-byte granularity
			long maxAddr = 0;
			long minAddr = Long.MAX_VALUE;
			boolean intAddressing = false;
			try {
				int ctr = 0;
				int rep = REPORT_INTERVAL;
				getContext().notifyAnalysisPhase(this, 1, PHASES);
				Iterator it = buildSafeIterator(h.getObjects());
				while(it.hasNext()) {
					try {
						JavaObject obj = (JavaObject) it.next();
						nObjects++;
						long addr = obj.getID().getAddress();
						if(addr > maxAddr) maxAddr = addr;
						if(addr < minAddr) minAddr = addr;
						ctr++;
						// When progress notification returns false, the interval doubles. It fires
						// at 10000, then 20000, then 40000, and so on.
						if((ctr % rep) == 0) {
							// prevent runaway requests
							if(!getContext().notifyAnalysisProgress(this, ctr, 0)) rep *= 2;
						}
					}
					catch(Exception e) {
						handleError("single object failure", e);
					}
				}
				// The base offset is fixed one grain below address zero
				minAddr = 0;
				minAddr -= HEAP_GRAIN;
				// Example: a maxAddr of 0x1000 gives (4096+8)/8 = 513 slots. Int addressing holds
				// while the highest address stays below about 16 GiB.
				long range = (maxAddr-minAddr)/HEAP_GRAIN;
				if(range < (long) 0x7fffffff) intAddressing = true;
			}
			catch(Exception e) {
				handleError("no heap objects", e);
			}
			// This is rebuilt for each heap. Scanners cached earlier keep the factory they were
			// created with.
			oFactory = new ObjectIDFactory(minAddr, HEAP_GRAIN, intAddressing);
			try {
				// this is the most crucial part as far as marking performance goes
				getContext().notifyAnalysisPhase(this, 2, PHASES);
				Iterator it = buildSafeIterator(h.getObjects());
				int ctr = 0;
				int rep = REPORT_INTERVAL;
				while(it.hasNext()) {
					try {
						JavaObject obj = (JavaObject) it.next();
						this.lookAtObject(obj);
						ctr++;
						if((ctr % rep) == 0) {
							// prevent runaway requests
							if(!getContext().notifyAnalysisProgress(this, ctr, nObjects)) rep *= 2;
						}
					}
					catch(Exception e) {
						handleError("single object failure", e);
					}
				}
			}
			catch(Exception e) {
				handleError("no heap objects", e);
			}
		}
		else handleTypeError("Not a Java heap", heap);
	}
	
	/**
	 * Look at what's contained inside an object
	 * @param obj - object to call out
	 */
	private void lookAtObject(JavaObject obj) {
		try {
			JavaClass cls = obj.getJavaClass();
			Scanner sc = expandClass(cls);
			// If expandClass failed, sc is null. The resulting exception is caught below and
			// reported like any other object failure.
			sc.markReferences(obj, marks);
		}
		catch (Exception e) {
			handleError("lookAtObject Exception", e);
		}
	}
	
	
	/**
	 * Do the analysis on a particular Java heap
	 * @param heap - the object to examine - hopefully a JavaHeap
	 */
	private void findFinalizables(Object heap, IAnalysisReport report) {
		if(heap instanceof JavaHeap) {
			JavaHeap h = (JavaHeap) heap;
			String heapName = h.getName();
			try {
				Iterator it = buildSafeIterator(h.getObjects());
				getContext().notifyAnalysisPhase(this, 4, PHASES);
				int ctr = 0;
				int rep = REPORT_INTERVAL;
				if(report != null) report.startSection("Finalizable objects");
				while(it.hasNext()) {
					try {
						JavaObject obj = (JavaObject) it.next();
						JavaClass cls = obj.getJavaClass();
						Scanner sc = expandClass(cls);
						if(sc.hasFinalizer()) {
							if (!marks.isMarked(oFactory.getObjectID(obj))) {
								// Only the first 20 finalizable objects are listed, but every one
								// is counted. The counter runs across all heaps.
								if(nFinalizable < 20) {
									if(report != null) report.printIdent("Finalizable", obj);
								}
								nFinalizable++;
							}
							nFinalizers++;
						}
						ctr++;
						if((ctr % rep) == 0) {
							// some heaps can be very large
							if(!getContext().notifyAnalysisProgress(this, ctr, nObjects)) rep *= 2;
						}
					}
					catch(Exception e) {
						handleError("single object failure", e);
					}	
				}
				if(report != null) {
					// These totals are cumulative, so each heap's section shows running totals
					// rather than figures for that heap alone.
					report.printField("Total finalizers", nFinalizers);
					report.printField("Total finalizable", nFinalizable);
					report.endSection();
				}
			}
			catch(Exception e) {
				handleError("no heap objects", e);
			}
		}
		else handleTypeError("Not a Java heap", heap);
	}


	/**
	 * Create a reference collection for a class
	 * @param cls - class to inspect
	 * @return and entry from the scanner collections for the class
	 */
	private Scanner expandClass(JavaClass cls) {
		try {
			// java.lang.Object is recorded the first time it passes through. Until then,
			// superclasses are not linked.
			if(jloCls == null) {
				if(OneJavaClass.makeCanonicalName(cls.getName()).equals("java.lang.Object")) {
					// This is the root
					jloCls = cls;
				}
			}
			if(cls == null) throw new RuntimeException("Null to expandClass");
			Scanner desc = (Scanner) clsdesc.get(cls);
			if(desc == null) {
				desc = new Scanner(cls, oFactory);
				clsdesc.put(cls, desc);
				JavaClass scls = cls.getSuperclass();
				if (scls != null) {
					// Linking stops at java.lang.Object, which ends the recursion up the
					// superclass chain.
					if((jloCls != null) && (jloCls != cls)) {
						// protect against infinite recursion later
						Scanner tmp = expandClass(scls);
						desc.setSuperclass(tmp);
					}
				}
			}
			return desc;
		}
		catch (Exception e) {
			handleError("expandClass Exception", e);
			// Callers get null on failure. scanClass checks for it, and the other callers rely on
			// their own catch blocks.
			return null;
		}
	}
}
