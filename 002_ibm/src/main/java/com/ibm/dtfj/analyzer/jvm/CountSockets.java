/*
 * Counts instances of the java.net socket classes on each heap of the current Java runtime and
 * prints them in one "Sockets" section per heap. produceReport hands a fresh report to
 * analyzeHeap, which walks the heaps and calls findSocketObjects for each.
 */
package com.ibm.dtfj.analyzer.jvm;

import com.ibm.dtfj.analyzer.base.AnalyzerBase;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IReport;
import com.ibm.dtfj.analyzer.helpers.ClassInstanceCounter;
import com.ibm.dtfj.java.JavaRuntime;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This Bean will provide a breakdown of different Socket classes
 * 
 * Bean Type: Plugin<br />
 * Parent: {@link com.ibm.dtfj.java.JavaRuntime}
 */
public class CountSockets extends AnalyzerBase implements IReport  {
    
    private static String description = "Provide information about numbers of Socket classes";
    public String getShortDescription() {
        return description;
    }
    
    public String getVersion() {
        return "1.0.0.00";
    }
    
    public IAnalysisReport produceReport() {
        IAnalysisReport ret = allocateReport();
        
        analyzeHeap(getContext().getCurrentJavaRuntime(),ret);
        
        return ret;
    }
    
    private void analyzeHeap(JavaRuntime r, IAnalysisReport report) {
        try {
            Iterator it = buildSafeIterator(r.getHeaps());
            while (it.hasNext()) {
                Object heap = it.next();	
                findSocketObjects(heap,report);
            }
        }
        catch (NoSuchElementException e) {
            // A NoSuchElementException from the heap walk stops the loop; heaps already counted
            // keep their sections.
            handleError("no version information ",e);
        }
    }
    
    private void findSocketObjects(Object heap,IAnalysisReport report) {
        String[] classes = {"java/net/DatagramSocket","java/net/Socket","java/net/SocketImpl",
                "java/net/PlainSocketImpl","java/net/PlainDatagramSocketImpl","java/net/ServerSocket"};
        ClassInstanceCounter analyzer = new ClassInstanceCounter();
        // Counts come back indexed like classes, so each printed line pairs classes[i] with
        // found[i]; a null report skips printing.
        int found[] = analyzer.countInstances(heap,classes);
        if (report != null) {
            report.startSection("Sockets");
             for (int i=0;i<classes.length;i++) {
                 report.printField("Number of "+classes[i], found[i]);
             }
             report.endSection();
        }
    }
}
