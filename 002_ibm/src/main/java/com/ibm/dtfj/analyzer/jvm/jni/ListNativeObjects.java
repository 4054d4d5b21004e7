/*
 * Counts heap objects whose class, or any superclass outside java.lang, declares a native method,
 * and reports the totals plus an optional per-class instance list. The work is lazy: produceReport
 * triggers initialization through the helper, which walks every object on every heap, resolves its
 * class through checkOneClass and tallies instances. checkOneClass caches one Entry per class ID
 * in objectsTable, so each class and its superclass chain is examined once. After the walk, the
 * native entries are copied into an array and sorted for display.
 */
package com.ibm.dtfj.analyzer.jvm.jni;

import com.ibm.dtfj.analyzer.base.SimpleAnalyzerBean;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.ext.IReportOptions;
import com.ibm.dtfj.analyzer.helpers.OneJavaClass;
import com.ibm.dtfj.analyzer.util.InitializationHelper;
import com.ibm.dtfj.analyzer.util.UnexpectedNullException;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.java.JavaMember;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaRuntime;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

public class ListNativeObjects extends SimpleAnalyzerBean {
	public String getVersion(){ return "0.0.1.20070313"; }
	public String getShortDescription(){ return getString("ListNativeObjects.ShortDesc"); }
	/**
	 * The parent must be the JavaRuntime to analyze; the cast fails for any other type, and with
	 * assertions on the parent may be set only once.
	 */
	public void setParent(Object parent_) {
		assert theJavaRuntime==null;
		super.setParent(parent_);
		theJavaRuntime = (JavaRuntime)parent_;
	}
	private JavaRuntime theJavaRuntime;
	/**
	 * Shared by all instances; the static block below declares the listinstances option that
	 * produceReport checks before printing the per-class list.
	 */
	private static IReportOptions localOptions = allocateReportOptions();
	static { localOptions.declareOption(ListNativeObjects.class.getName() + ".listinstances", "enabled", "Include a list of object instances"); };
	/**
	 * Routes the helper's initialization callback to this bean's private initialize, so
	 * checkInitialization in produceReport runs the heap scan.
	 */
	private InitializationHelper initializationHelper = new InitializationHelper (this) {
		public void initialize() throws DTFJException {
			ListNativeObjects.this.initialize();
		}
	};

	/**
	 * Returns the cached Entry for the class, creating it on first sight. A class is native if it
	 * declares a native method or its superclass's entry, resolved recursively and cached too, is
	 * native. java.lang classes stay non-native, so nothing is inherited through them.
	 * Superclasses reached only by recursion count as scanned classes with zero instances.
	 */
	private final Entry checkOneClass (JavaClass cls) throws DTFJException {
		Entry e = (Entry)objectsTable.get(cls.getID());
		if (e==null) {
			e = new Entry();
			e.className = OneJavaClass.makeCanonicalName(cls.getName());
			e.classID = cls.getID();
			e.hasNative = false;
			e.instances = 0;
			// java.lang classes are recorded but never checked for native methods
			if (!OneJavaClass.makeCanonicalName(cls.getName()).startsWith("java.lang.")) {
				Iterator it = cls.getDeclaredMethods();
				JavaMember m;
				while ((m = (JavaMember)getNextValidObject(it, "JavaClass.getDeclaredMethods()", null))!=null) {
					// The first native method settles the question, hence the break below.
					if ((m.getModifiers() & Modifier.NATIVE)!=Modifier.NATIVE) continue;
					if (getLogger().isLoggable(Level.FINEST)) {
						getLogger().finest("Native method: " + cls.getName() + "." + m.getName());
					}
					e.hasNative = true;
					break;
				}
				if (!e.hasNative) {
					JavaClass cls2 = cls.getSuperclass();
					if (cls2!=null) {
						Entry e2 = checkOneClass(cls2);
						e.hasNative = e2.hasNative;
					}
				}
			}
			countClassesScanned++;
			if (e.hasNative) countNativeClasses++;
			// Stored only after the superclass recursion, so each class gets exactly one entry and
			// is counted once in the class totals.
			objectsTable.put(cls.getID(), e);
		}
		return e;
	}
	private void initialize() throws DTFJException {
		// Guards against a second scan, which would double every counter.
		if (initializationHelper.isInitialized()) return;
		objectsTable = new HashMap(20000);
		Iterator ith = theJavaRuntime.getHeaps();
		JavaHeap heap;
		while ((heap = (JavaHeap)getNextValidObject(ith, "JavaRuntime.getHeaps()", null))!=null) {
			Iterator ito = heap.getObjects();
			JavaObject obj;
			while ((obj = (JavaObject)getNextValidObject(ito, "JavaHeap.getObjects()", null))!=null) {
				JavaClass cls = obj.getJavaClass();
				if (cls==null) throw new UnexpectedNullException("object.getJavaClass()");
				Entry e = checkOneClass (cls);
				e.instances++;
				countInstancesScanned++;
				if (e.hasNative) countNativeInstances++;
			}
		}
		// create array of entries
		nativeInstances = new Entry[countNativeClasses];
		// countNativeClasses grew by one per native entry, so this loop fills the array exactly.
		int index = 0;
		Iterator it = objectsTable.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry me = (Map.Entry)it.next();
			Entry e = (Entry)me.getValue();
			if (e.hasNative) {
				nativeInstances[index++] = e;
			}
		}
		Arrays.sort(nativeInstances);	// sort into order for display
	}
	public IAnalysisReport produceReport() {
		IAnalysisReport out = allocateReport(null);
		try {
			initializationHelper.checkInitialization();
		} catch (DTFJException e) {
			logExceptionMessage("Information about objects with native methods", e, out);
			return out;
		}
		out.printField("Total classes scanned", countClassesScanned);
		out.printField("Total instances scanned", countInstancesScanned);
		out.printField("Total classes with native methods", countNativeClasses);
		out.printField("Total instances with native methods", countNativeInstances);
		if (localOptions.checkGlobalOption(ListNativeObjects.class.getName() + ".listinstances", true)) {
			out.startSection("Object instances with native methods (excluding java/lang/*)");
			// Bounded by countNativeClasses, which equals nativeInstances.length after
			// initialization.
			for (int i = 0; i < countNativeClasses; i++) {
				Entry e = nativeInstances[i];
				// Each class row is one column section holding two verbatim subsections, name and
				// count; each endSection closes the most recently started section.
				out.startFormatSection("FORMAT_COLUMNS", "3 1");
					
				out.startFormatSection("FORMAT_VERBATIM");
				out.printField("Class name", e.className);
				out.endSection();
				out.startFormatSection("FORMAT_VERBATIM");
				out.printField("Instances", e.instances);
				out.printLiteral ("  instances");
				out.endSection();
				
				out.endSection();
			}
			out.endSection();		
		} else {
			logMessage(IAnalyzerContext.LEVEL_DBDA_TOOL_MINOR, "Some additional detailed information has been omitted at this analysis level - re-run this report at a higher analysis level to include this information", out);
		}
		return out;
	}
	/**
	 * Orders by instance count descending, then class name ascending; entries with 12, 5 and 5
	 * instances list the 12 first, then the two 5s alphabetically.
	 */
	private class Entry implements Comparable {
		String className;
		ImagePointer classID;
		boolean hasNative;
		int instances;
		public int compareTo(Object o){
			Entry e2 = (Entry)o;
			if (instances<e2.instances) return 1;
			if (instances>e2.instances) return -1;
			return className.compareTo(e2.className);
		}
	}
	/**
	 * Class ID to Entry map, filled through checkOneClass during initialize.
	 */
	HashMap objectsTable;
	private Entry nativeInstances[];
	private int countInstancesScanned = 0;
	private int countClassesScanned = 0;
	private int countNativeClasses = 0;
	private int countNativeInstances = 0;
}
