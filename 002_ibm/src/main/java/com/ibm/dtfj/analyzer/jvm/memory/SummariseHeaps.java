/*
 * Walks every Java heap of the current runtime and counts plain objects and arrays, with the bytes
 * each group takes. doAnalysis runs the walk and returns the totals as key=value strings, whose
 * key names match those used by the two rules set in the constructor. produceReport runs the same
 * walk but also writes one report section per heap. Both paths go through analyzeHeap, which calls
 * showJavaHeap for each heap, and showJavaHeap adds its per-heap counts to the instance fields.
 * Those fields are never reset, so a second call on the same instance adds to the earlier totals.
 */
package com.ibm.dtfj.analyzer.jvm.memory;

import com.ibm.dtfj.analyzer.base.AnalyzerBase;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyze;
import com.ibm.dtfj.analyzer.ext.IReport;
import com.ibm.dtfj.analyzer.util.DTFJIterator;
import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaRuntime;

import java.util.Iterator;

/**
 * Summarises the number and size of objects and arrays on each Java heap.
 */
public class SummariseHeaps extends AnalyzerBase implements IAnalyze, IReport {
  private int nHeaps;
  private int nObjects;
  private int nArrays;
  private long nObjectBytes;
  private long nArrayBytes;

  private static String[] dataCheck = new String []
    {
      "corruptData \t>  0 ERROR",
      "otherErrors    >  0 ERROR"
    };
  
  private static String[] manyObjects = new String []
    {
      "countObjects   > 10000 TRUE",
      "countArrays    > 10000 TRUE"
    };

  public SummariseHeaps() {  
    defineRule("bad data",dataCheck);    
    defineRule("many objects",manyObjects);
  }

  public String getShortDescription() {
    return getString("DBDA_SummariseHeaps_shortDescription");
  }

  public String[] doAnalysis() {
    // Eight slots, one for each key=value pair filled in below.
    String[] ret = new String[8];
    
    // A null report makes showJavaHeap only add to the counters and print nothing.
    analyzeHeap(getContext().getCurrentJavaRuntime(),null);
    
    ret[0] = "corruptData="+getTotalCorruptDataErrors();
    ret[1] = "unavailableData="+getTotalDataUnavailable();
    ret[2] = "otherErrors="+getTotalOtherErrors();
    ret[3] = "countHeaps="+nHeaps;
    ret[4] = "countObjects="+nObjects;
    ret[5] = "countArrays="+nArrays;
    ret[6] = "objectBytes="+nObjectBytes;
    ret[7] = "arrayBytes="+nArrayBytes;

    return ret;
  }

  public IAnalysisReport produceReport() {
    IAnalysisReport ret = allocateReport();  
     
    analyzeHeap(getContext().getCurrentJavaRuntime(),ret);
    
    return ret;
  }

    // ---------- Implementation ----------

  private void analyzeHeap(JavaRuntime runtime,IAnalysisReport report) 
  { 
    /* Display details of all heaps in the Java runtime */
    try {
      // A failure while getting or iterating the heaps goes to handleError, and heaps already
      // counted keep their totals.
      Iterator it = super.buildSafeIterator(runtime.getHeaps());
      while (it.hasNext()) {
        JavaHeap heap = (JavaHeap)it.next();
        showJavaHeap(heap,report);
        // showJavaHeap catches its own exceptions, so a heap whose objects fail to load is still
        // counted here.
        nHeaps++;
      }
    } catch (Exception e) {
      handleError("Failed to get heap information", e);
    }
  }

  private void showJavaHeap(JavaHeap heap,IAnalysisReport report) {
    /* Get heap details */
    try {
      
      // These counters are local so a report section shows only this heap's figures, while the
      // fields keep the running total.
      int nObj = 0;
      int nArr = 0;
      long nObjBytes = 0;
      long nArrBytes = 0;

      // If iteration throws partway, the catch skips the additions to the fields, so this heap's
      // partial counts are dropped.
      DTFJIterator it =  buildSafeIterator(heap.getObjects());
      while (it.hasNext()) {
        JavaObject obj = (JavaObject)it.next();
        long bytes = obj.getSize();
        if (obj.isArray()) {
          nArr++;
          nArrBytes+=bytes;        
        } else {
          nObj++;
          nObjBytes+=bytes;
        }
      }
      
      /* Compute statistics */      
      nObjects+=nObj;
      nObjectBytes+=nObjBytes;      
      nArrays+=nArr;
      nArrayBytes+=nArrBytes;
      
      if (report!=null) {
        report.startSection("Heap "+heap.getName());        
        report.printField("Total objects",nObj);
        report.printField("Total object bytes",nObjBytes);
        report.printField("Total arrays",nArr);
        report.printField("Total array bytes ",nArrBytes);  
        // The corrupt count is read from the same iterator that did this heap's walk.
        report.printField("Total corrupt objects",it.getCorruptObjectCount());
        report.endSection();
      }
            
    } catch (Exception e) {
      handleError("Failed to get heap objects", e);
    }
  }
}
