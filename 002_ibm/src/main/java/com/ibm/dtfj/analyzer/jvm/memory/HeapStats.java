/*
 * Attaches to a single JavaHeap and reports the total size of its objects, computing the sum on
 * first use and caching it. It registers itself as a report extension so its output follows the
 * report for each heap.
 */
package com.ibm.dtfj.analyzer.jvm.memory;

import com.ibm.dtfj.analyzer.base.SimpleAnalyzerBean;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.ext.IDeclareExtensions;
import com.ibm.dtfj.analyzer.helpers.OneJavaHeap;
import com.ibm.dtfj.analyzer.internal.reportextensions.SimpleExtensionRegistry;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.java.JavaObject;

import java.util.Iterator;

public class HeapStats extends SimpleAnalyzerBean implements IDeclareExtensions {	
	/**
	 * Zero means not computed yet, so a heap whose objects sum to zero is summed again on each
	 * report.
	 */
	private long javaHeapTotalSize = 0;
	private JavaHeap theJavaHeap;
	
	/**
	 * Looks up or creates the bean by class name, with the given heap as its parent.
	 */
	public static HeapStats getInstance(IAnalyzerContext context, JavaHeap parent) {
		return (HeapStats) SimpleAnalyzerBean.getInstance(context, HeapStats.class.getName(), parent);
	}
	
	@Override
	public void setParent(Object parent) {
		super.setParent(parent);
		// compute reads theJavaHeap, so the parent must be set before any report is produced.
		this.theJavaHeap = (JavaHeap)parent;
	}

	private void compute() throws DTFJException {
		if (javaHeapTotalSize != 0) {
			return;
		}
		JavaObject obj = null;
		Iterator it = null;
		
		it = this.theJavaHeap.getObjects();
	
		// A null or empty iterator leaves the total at 0.
		if( (null == it) || (! it.hasNext()) ) {
			return;
		}
		// The loop ends when getNextValidObject returns null.
		while ((obj = (JavaObject)getNextValidObject(it,"JavaHeap.getObjects()",null)) != null) {
			this.javaHeapTotalSize += obj.getSize();
		}
	}
	
	@Override
	public IAnalysisReport produceReport() {
		IAnalysisReport out = allocateReport(this);
		try {
			this.compute();
			out.printField("Total Heap Objects Size", this.javaHeapTotalSize);
		} catch (DTFJException e) {
			// When a DTFJException occurs, it is logged into the same report in place of the
			// total.
			this.logExceptionMessage("Total Heap Objects Size", e, out);
		}
		return out;
	}

	@Override
	public void declareExtensions(SimpleExtensionRegistry registry) {
		// Registers HeapStats as a provider on the extension point named after OneJavaHeap with
		// the suffix ".ep.after".
		getReportExtensionHelper().
			registerReportExtensionProvider(
					OneJavaHeap.class.getName() + ".ep.after", 
					HeapStats.class.getName(),
					5000, 
					null);
	}

}
