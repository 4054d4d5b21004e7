/*
 * Sums the sizes of all heap sections and of every heap object in the current Java runtime, plus
 * the bytecode and compiled code sections of its compiled methods. doAnalysis turns these totals
 * into free space and a whole-number free percentage. Each rule set compares that percentage
 * against a threshold: 2 for out_of_memory and default, 5 for low_memory. produceReport reads the
 * fields left by the last doAnalysis call.
 */
package com.ibm.dtfj.analyzer.jvm.memory;

import com.ibm.dtfj.analyzer.base.AnalyzerBase;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyze;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.ImageSection;
import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.java.JavaMethod;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaRuntime;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class DTFJMemory extends AnalyzerBase implements IAnalyze {
	private long objSize;
	private long heapSize;
	private long bytecodeSize;
	private long compiledCodeSize;
	/**
	 * The first line gives TRUE when freePercent is below 2; the second line gives FALSE.
	 */
	private static String[] oomRules = {"freePercent \t\t<  2 TRUE", "freePercent \t\t?    FALSE"};
	private static String[] lowmemRules = {"freePercent \t\t<  5 TRUE", "freePercent \t\t?    FALSE"};
	
	public DTFJMemory() {
		// "default" uses the same rule lines as "out_of_memory".
		defineRule("default",oomRules);
		defineRule("out_of_memory",oomRules);
		defineRule("low_memory",lowmemRules);
	}
	@Override
	public String getShortDescription() {
		return getString("DBDA_DTFJMemory_shortDescription");
	}

	@Override
	public String getVersion() {
		return "1.0.0.00";
	}

	@Override
	public String[] doAnalysis() {
		// Only the heap totals are reset here; bytecodeSize and compiledCodeSize keep adding up
		// across calls.
		heapSize = 0;
		objSize = 0;
		analyzeJavaRuntime(getContext().getCurrentJavaRuntime());
		String[] ret = new String[6];
		ret[0] = "heapSize=" + heapSize;
		ret[1] = "objSize=" + objSize;
		ret[2] = "freeSpace=" + (heapSize-objSize);
		// Math.max avoids division by zero when there are no sections. With integer division,
		// heapSize 1000 and objSize 970 give 30*100/1000 = 3, which is not below 2 but is below 5.
		ret[3] = "freePercent=" + (heapSize-objSize) * 100/Math.max(heapSize, 1);
		ret[4] = "bytecodeSize=" +bytecodeSize;
		ret[5] = "compiledCodeSize=" + compiledCodeSize;
		return ret;
	}
		
	@Override
	public IAnalysisReport produceReport(String[] response, String rule, int state) {
		IAnalysisReport report = allocateReport();
		// The response argument is ignored; freePercent is left out when heapSize is 0.
		report.printField("freeSpace", heapSize-objSize);
		if (heapSize != 0) {
			report.printField("freePercent", (heapSize-objSize)*100/heapSize);
		}
		return report;
	}
	
	/**
	 * Heaps and compiled methods each have their own try, so a failure while walking heaps does
	 * not skip the method totals.
	 */
	private void analyzeJavaRuntime(JavaRuntime r) {
		try {
			for (Iterator it = buildSafeIterator(r.getHeaps()); it.hasNext(); ) {
				Object heap = it.next();
				showJavaHeap(heap);
			}
		} catch (NoSuchElementException e) {
			handleError("no heap information", e);
		}
		
		try {
			for (Iterator it = buildSafeIterator(r.getCompiledMethods()); it.hasNext(); ) {
				Object meth = it.next();
				showCompiledMethod(meth);
			}
		} catch (NoSuchElementException e) {
			handleError("no compiled method information", e);
		}
	}
	
	private void showCompiledMethod(Object meth ) {
		if (meth instanceof JavaMethod) {
			JavaMethod m = (JavaMethod)meth;
			try {
				// Bytecode and compiled sections go into separate totals.
				for (Iterator it = buildSafeIterator(m.getBytecodeSections()); it.hasNext(); ) {
					ImageSection sect = (ImageSection)it.next();
					bytecodeSize +=  sect.getSize();
				}
			} catch (NoSuchElementException e) {
				handleError("no bytecode sections", e);
			}
			try {
				for (Iterator it = buildSafeIterator(m.getCompiledSections()); it.hasNext(); ) {
					ImageSection sect = (ImageSection)it.next();
					compiledCodeSize += sect.getSize();
				}
			} catch (NoSuchElementException e) {
				handleError("no compiled sections", e);
			}
		} else {
			handleTypeError("Not a Java method", meth);
		}
	}
	
	private void showJavaHeap(Object heap) {
		if (heap instanceof JavaHeap) {
			JavaHeap h = (JavaHeap)heap;
			try {
				// The name is not used; a NullPointerException from it is reported below and skips
				// adding this heap's sections.
				h.getName();
				for (Iterator it = buildSafeIterator(h.getSections()); it.hasNext(); ) {
					ImageSection sect = (ImageSection)it.next();
					heapSize += sect.getSize();
				}
			} catch (NoSuchElementException e) {
				handleError("no heap sections", e);
			} catch (java.lang.NullPointerException e) {
				handleError("NullPointerException thrown in getName",e);
			}
			int count = 0;
			for (Iterator it = buildSafeIterator(h.getObjects()); it.hasNext(); ) {
				try {
					Object obj = it.next();
					count++;
					// An object whose size cannot be read is reported and left out of objSize.
					objSize += ((JavaObject)obj).getSize();
				} catch (DTFJException e) {
					handleError("invalid object", e);
				}
			}
		} else {
			handleTypeError("Not a Java heap",heap);
		}
	}
}
