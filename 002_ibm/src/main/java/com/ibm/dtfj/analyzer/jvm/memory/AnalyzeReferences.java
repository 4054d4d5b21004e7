/*
 * Reports on soft references found in the current Java runtime's heap and on how much of the heap
 * they hold. One iterator admits only objects whose class matches java/lang/ref/SoftRef*. It feeds
 * a population count, then a pass that records each referent's size and each reference's age in
 * two histograms. A WorkHeap built over the shared class directory then marks objects in several
 * ways. A second iterator over the whole heap is re-filtered by those mark sets to count and size
 * each group. Later steps reuse the marks and iterators set up by earlier ones, so the order of
 * steps matters.
 */
package com.ibm.dtfj.analyzer.jvm.memory;

import com.ibm.dtfj.analyzer.base.AnalyzerBase;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IReport;
import com.ibm.dtfj.analyzer.util.ClassDirectory;
import com.ibm.dtfj.analyzer.util.ClassScanner;
import com.ibm.dtfj.analyzer.util.Histogram;
import com.ibm.dtfj.analyzer.util.ObjectIterator;
import com.ibm.dtfj.analyzer.util.ObjectMarkSet;
import com.ibm.dtfj.analyzer.util.PopulationCounter;
import com.ibm.dtfj.analyzer.util.WorkHeap;
import com.ibm.dtfj.analyzer.util.filter.ClassAccept;
import com.ibm.dtfj.analyzer.util.filter.MarkedAccept;
import com.ibm.dtfj.java.JavaField;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaRuntime;

public class AnalyzeReferences extends AnalyzerBase implements IReport {
	
	private ClassDirectory directory = new ClassDirectory(); 
	
	public AnalyzeReferences() {
	}

	public String getVersion() {
		return "1.0.0.00";
	}

	public String getShortDescription() {
		return getString("DBDA_AnalyzeReferences_shortDescription");
	}
       
    /**
     * Writes each response line, then a line pairing the rule name with the text for its state,
     * all in one section.
     */
    public IAnalysisReport produceReport(String[] response, String rule, int state) {
    	IAnalysisReport ret = allocateReport();        
        ret.startSection( "Response summary" );
        
        for ( int i = 0; i < response.length; i++ )
        {
            ret.printLiteral( response[i] );
        }
		ret.printLiteral("Rule " + rule + " response is " + getStateString(state));
        ret.endSection();
        
        return ret;
    }
    
	public IAnalysisReport produceReport() {
		IAnalysisReport ret = allocateReport();        
        analyzeHeap(getContext().getCurrentJavaRuntime(), ret);
        return ret;
	}

	/**
	 * Any exception stops the remaining steps; sections already written stay in the report.
	 */
	private void analyzeHeap(JavaRuntime runtime, IAnalysisReport report){		
		try {
			ObjectIterator refIter = ObjectIterator.build(runtime);
			// Every later step that needs the soft references reuses this filtered iterator.
			refIter.addFilter(new ClassAccept("java/lang/ref/SoftRef*", true));
			Histogram sizes = new Histogram(20, 200);
			Histogram ages = new Histogram(1,200);
			PopulationCounter ctr = new PopulationCounter(this);
			ctr.analyzeAndReport("Soft references", refIter, report);
			report.printLiteral("");
			
			// Rewinds so the field pass starts again at the first soft reference after the
			// population count.
			refIter.reset();
			while( refIter.hasNext()) {
				JavaObject obj = refIter.next();
				ClassScanner classScanner = directory.expandClass(obj.getJavaClass());
				
				// A class without a referent field records no size but can still record an age
				// below.
				JavaField field = classScanner.getField("referent", true);
				if (field != null) {
					Object referent = field.get(obj);			
					// Only referents that are heap objects are sized; their long size is narrowed
					// to int for the histogram.
					if (referent != null && referent instanceof JavaObject ) {
						sizes.recordValue((int)((JavaObject)referent).getSize());
					}	
				}	
				field = classScanner.getField("age", true);
				if (field != null) {
					int age = field.getInt(obj);
					ages.recordValue(age);
				}
		
			}
			
			ages.printReport("Soft reference ages", report);
			report.printLiteral("");

			sizes.printReport("Referenced sizes", report);
			report.printLiteral("");
			
			WorkHeap heap = new WorkHeap(directory);
			heap.markDeep(refIter);
			ObjectIterator itrAll = ObjectIterator.build(runtime);
			// With default acceptance off, the marked-object filter is what admits objects, so
			// only the current mark set is counted.
			itrAll.setDefaultAcceptState(false);
			itrAll.addFilter(new MarkedAccept(heap.getMarks()));
			ctr.analyzeAndReport("Population including refs", itrAll, report);
			
			report.printField("Heap size", WorkHeap.totalObjectSize(itrAll));
			report.printLiteral("");
			// Marks are cleared so this count holds only what markRefsFrom marks, not the deep
			// marks from before.
			heap.clearMarks();
			heap.markRefsFrom(refIter);
			itrAll.removeAllFilters();
			itrAll.addFilter(new MarkedAccept(heap.getMarks()));
			ctr.analyzeAndReport("Population not including refs", itrAll, report);
			report.printField("Heap size", WorkHeap.totalObjectSize(itrAll));
			report.printLiteral("");
			itrAll.removeAllFilters();
			// With no filters and default acceptance on, the same iterator covers the whole heap
			// for the total and for the reference tables below.
			itrAll.setDefaultAcceptState(true);
			ctr.analyzeAndReport("Total Population", itrAll, report);
			report.printField("Heap size", WorkHeap.totalObjectSize(itrAll));
			report.printLiteral("");
			heap.buildReferenceTablesOrig(itrAll);
			heap.checkReferenceCountsOrig(itrAll);
			
			// Soft references are marked shallow before the deep walk from the roots and unmarked
			// after it. The final count uses the actual marks left by that sequence, so these
			// calls must keep this order.
			ObjectMarkSet roots = heap.markRoots();
			heap.markShallow(refIter);
			itrAll.removeAllFilters();
			itrAll.setDefaultAcceptState(false);
			itrAll.addFilter(new MarkedAccept(roots));
			heap.markDeep(itrAll);
			heap.unmarkShallow(refIter);
			itrAll.removeAllFilters();
			itrAll.setDefaultAcceptState(false);
			itrAll.addFilter(new MarkedAccept(heap.getActualMarks()));
			ctr.analyzeAndReport("Population without refs", itrAll, report);
			report.printField("Heap size", WorkHeap.totalObjectSize(itrAll));
			report.printLiteral("");
			
		
		} catch (Exception e) {
			// The failure goes to standard output as well as to handleError.
			System.out.println("Exception " + e);
			e.printStackTrace();
			System.out.println("Exception 1 " + e);
			handleError("Internal error", e);
		}
		
	}
	
}
