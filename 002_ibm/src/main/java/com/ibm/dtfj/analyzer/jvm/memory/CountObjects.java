/*
 * Walks every heap of the current Java runtime, counting objects and arrays per class name, their
 * byte sizes, the heap sections, and the largest element count seen in any java.util.Hashtable.
 * doAnalysis runs the walk with no report and returns name=value strings that the rules in
 * analysisRules are checked against. produceReport() runs the same walk again, this time writing a
 * per-heap table of classes and array classes into a report. The counters are instance fields that
 * are never reset, so a second walk on the same instance adds to the first.
 */
package com.ibm.dtfj.analyzer.jvm.memory;

import com.ibm.dtfj.analyzer.base.AnalyzerBase;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyze;
import com.ibm.dtfj.analyzer.ext.IReport;
import com.ibm.dtfj.analyzer.helpers.OneJavaClass;
import com.ibm.dtfj.analyzer.util.ArrayCount;
import com.ibm.dtfj.analyzer.util.CountedName;
import com.ibm.dtfj.analyzer.util.UnexpectedNullException;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaField;
import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaRuntime;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.TreeSet;

public class CountObjects extends AnalyzerBase implements IAnalyze, IReport {
	/**
	 * Sections from every heap are added here, so this is a total across heaps.
	 */
	int nHeapSections;
	int nObjects;
	int nArrayObjects;
	int nClasses;
	/**
	 * Assigned rather than added to for each heap, so after several heaps it holds only the last
	 * heap's array class count.
	 */
	int nArrayClasses;
	long nObjectBytes;
	long nArrayBytes;
	/**
	 * Starts at 0, so it stays 0 when no Hashtable is found or no element count can be read.
	 */
	int largestHashtable;
	/**
	 * Holds two lines for each of the three error counters, named like the keys doAnalysis writes,
	 * so the rule engine can look up their values.
	 */
	private static String[] analysisRules = {"corruptData \t\t>  0 ERROR", "corruptData \t\t!? \t FATAL", "unavailableData \t>  0 ERROR", "unavailableData \t!?   FATAL", "otherErrors \t\t>  0 FATAL", "otherErrors \t\t!?   FATAL"};
	boolean exp;
	/**
	 * The elementCount field is looked up once and cached here, then reused to read every later
	 * Hashtable object.
	 */
	JavaField hashtableElementCount;

	public CountObjects() {
		defineRule("default",analysisRules);
	}
	
	@Override
	public String getShortDescription() {		
		return getString("DBDA_DTFJCountObjects_shortDescription");
	}

	@Override
	public String getVersion() {
		return "1.0.0.00";
	}

	@Override
	public String[] doAnalysis() {
		// One slot for each key; the first three keys must match the names used in analysisRules
		// for the rules to apply.
		String[] ret = new String[10];
		// A null report makes the walk only update the counters, with no report output.
		analyzeHeap(getContext().getCurrentJavaRuntime(),null);
		ret[0] = "corruptData=" + getTotalCorruptDataErrors();
		ret[1] = "unavailableData=" + getTotalDataUnavailable();
		ret[2] = "otherErrors=" + getTotalOtherErrors();
		ret[3] = "countObjects=" + nObjects;
		ret[4] = "countArrays=" + nArrayObjects;
		ret[5] = "countClasses=" + nClasses;
		ret[6] = "heapSections=" + nHeapSections;
		ret[7] = "objectBytes=" + nObjectBytes;
		ret[8] = "arrayBytes=" + nArrayBytes;
		ret[9] = "largestHashtable="+largestHashtable;
		return ret;
	}
	
	@Override
	public IAnalysisReport produceReport(String[] response, String rule, int state) {
		IAnalysisReport ret = allocateReport();
		ret.startSection("Response summary");
		for (int i=0; i<response.length; i++) {
			// The response strings from doAnalysis are echoed as they are, followed by the rule's
			// resulting state.
			ret.printLiteral(response[i]);
		}
		ret.printLiteral("Rule "+rule+" response is "+getStateString(state));
		ret.endSection();
		return ret;
	}
	
	@Override
	public IAnalysisReport produceReport() {
		IAnalysisReport ret = allocateReport();
		// Runs the full heap walk again instead of reusing counters from doAnalysis.
		analyzeHeap(getContext().getCurrentJavaRuntime(), ret);
		return ret;
	}
		
	private void analyzeHeap(JavaRuntime r, IAnalysisReport report) {
		try {
			if(report != null) report.startSection("Heap classes");
			for (Iterator it = buildSafeIterator(r.getHeaps()); it.hasNext(); ) {
				Object heap = it.next();
				showJavaHeap(heap, report);
			}
			if(report != null) report.endSection();
		} catch (NoSuchElementException e) {
			handleError("No version information",e);
		}
	}
	
	/**
	 * The class and array maps are local, so each heap gets its own tables while the field
	 * counters keep growing.
	 */
	private void showJavaHeap(Object heap, IAnalysisReport report) {
		Hashtable classes = new Hashtable();
		Hashtable arrays = new Hashtable();
		if (heap instanceof JavaHeap) {
			JavaHeap h = (JavaHeap)heap;
			try {
				// The name itself is not used; a NullPointerException here is reported below and
				// skips section counting for this heap.
				h.getName();
				for (Iterator it = buildSafeIterator(h.getSections()); it.hasNext(); ) {
					Object sect = it.next();
					sect.getClass().getName();
					nHeapSections++;
				}
			} catch (NoSuchElementException e) {
				handleError("no heap sections", e);
			} catch (java.lang.NullPointerException e) {
				handleError("NullPointerException thrown in getName",e);
			}
			try {
				Iterator it = buildSafeIterator(h.getObjects());
				while (it.hasNext()) {
					// A DTFJException on one object is reported, and the loop moves on to the next
					// object.
					try {
						Object qobj = it.next();
						if (qobj instanceof JavaObject) {
							JavaObject obj = (JavaObject) qobj;
							JavaClass cls = obj.getJavaClass();
							// An object with no class is reported and skipped, so it appears in no
							// count or byte total.
							if (cls == null) {
								UnexpectedNullException e = new UnexpectedNullException("obj "+obj);
								handleError("getJavaClass returned null",e);
								continue;
							}
							String key = cls.getName();
							long bytes = obj.getSize();
							// Arrays are keyed by array class name and also track element lengths,
							// which feed the min, max and average printed later.
							if (obj.isArray()) {
								nArrayObjects++;
								int size = obj.getArraySize();
								ArrayCount c = (ArrayCount) arrays.get(key);
								if (c == null) {
									c = new ArrayCount(key);
									arrays.put(key, c);
								}
								c.addSize(size);
								c.addBytes(bytes);
								nArrayBytes += bytes;
							} else {
								nObjects++;
								CountedName c = (CountedName) classes.get(key);
								if (c == null) {
									c = new CountedName(key);
									classes.put(key, c);
								}
								c.increment();
								c.addBytes(bytes);
								nObjectBytes += bytes;
								// Only non-array objects are checked for Hashtables.
								lookForIntererstingObjects(obj, cls, key, report);
							}
						} else {
							handleTypeError("Not a Java object", qobj);
						}
					} catch (DTFJException e) {
						handleError("single object failure", e);
					}
				}
			} catch (NoSuchElementException e) {
				handleError("no heap objects", e);
			}
			// nClasses is added to, so after several heaps it holds the class count summed over
			// all heaps.
			TreeSet sc = new TreeSet(classes.values());
			// A TreeSet sorts by the elements' own ordering and merges any that compare equal, so
			// the printed list follows CountedName's compareTo.
			nClasses += sc.size();
			if(report != null) {
				report.printField("Total classes",sc.size());
				report.printLiteral("count   bytes   name");
				for (Iterator cit = sc.iterator(); cit.hasNext(); ) {
					CountedName c = (CountedName)cit.next();
					report.printLiteral(c.getCount() + " " + c.getBytes() + " " + c.getName());
				}
			}
			TreeSet sa = new TreeSet(arrays.values());
			nArrayClasses = sa.size();
			if(report != null) {
				report.printField("Total array classes",nArrayClasses);
				report.printLiteral("count   bytes   name  length(min,max,average)");
				for (Iterator ait = sa.iterator(); ait.hasNext(); ) {
					ArrayCount c = (ArrayCount)ait.next();
					report.printLiteral(c.getCount() + " " + c.getBytes() + " " + c.getName()
							+ " min "+c.getMinElements()+" max "+c.getMaxElements()+" avg "+c.getAverageElements());
				}
			}
		} else {
			handleTypeError("Not a Java heap",heap);
		}
	}
	
	/**
	 * Matches on the canonical class name, and prints -1 as the count when the field cannot be
	 * found or read.
	 */
	private void lookForIntererstingObjects(JavaObject obj, JavaClass cls, String key, IAnalysisReport report) {
		if (OneJavaClass.makeCanonicalName(key).equals("java.util.Hashtable")) {
			int count = -1;
			// The field search runs on each Hashtable until elementCount is found, and is skipped
			// once the field is cached.
			if (hashtableElementCount == null) {
				for (Iterator fit = buildSafeIterator(cls.getDeclaredFields()); fit.hasNext(); ) {
					JavaField fld = (JavaField)fit.next();
					try {
						if ("elementCount".equals(fld.getName())) {
							hashtableElementCount = fld;
						}
					} catch (CorruptDataException e) {
						handleError("Hashtable field info", e);
					}
				}
			}
			if (hashtableElementCount != null) {
				try {
					count = hashtableElementCount.getInt(obj);
					// Keeps the maximum across all Hashtables; for counts 3, 10 and 7 in turn it
					// ends at 10.
					largestHashtable = Math.max(count, largestHashtable);
				} catch (DTFJException e) {
					handleError("Hashtable element count", e);
				}
			}
			if(report != null) report.printLiteral("Found Hashtable with "+count+" elements ");
		}		
		
	}

}
