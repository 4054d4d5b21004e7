/*
 * Counts instances of the common file, jar and zip stream classes and of the NIO channel classes
 * on every heap of the current Java runtime, and prints the counts. produceReport allocates a
 * report and passes it to analyzeHeap, which walks the heaps. For each heap it runs the I/O count
 * and then the NIO count, and each adds its own section, so a runtime with two heaps yields two
 * pairs of sections.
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
 * This Bean will provide a breakdown of different File classes
 * 
 * Bean Type: Plugin<br />
 * Parent: {@link com.ibm.dtfj.java.JavaRuntime}
 */
public class CountFiles extends AnalyzerBase implements IReport  {
    
    private static String description = "Provide information about numbers of File classes";
    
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
            // The heap iterator comes from the inherited buildSafeIterator; a
            // NoSuchElementException during the walk ends it and is passed to handleError.
            Iterator it = buildSafeIterator(r.getHeaps());
            while (it.hasNext()) {
                Object heap = it.next();	
                findIOFileObjects(heap,report);
                findNIOFileObjects(heap,report);
            }
        }
        catch (NoSuchElementException e) {
            handleError("no version information ",e);
        }
    }
    
    private void findIOFileObjects(Object heap,IAnalysisReport report) {
        String[] classes = {"java/io/FileInputStream","java/io/FileOutputStream","java/io/FileDescriptor","java/io/RandomAccessFile",
                "java/util/jar/JarFile","java/util/jar/JarInputStream","java/util/jar/JarOutputStream",
                "java/util/zip/ZipFile","java/util/zip/ZipInputStream","java/util/zip/ZipOutputStream"};
        ClassInstanceCounter analyzer = new ClassInstanceCounter();
        // countInstances returns one count per class name in the same order, so found[i] is the
        // count for classes[i].
        int found[] = analyzer.countInstances(heap,classes);
        // With a null report the counting still runs but nothing is printed.
        if (report != null) {
            report.startSection("File Information");
            for (int i=0;i<classes.length;i++) {
                report.printField("Number of "+classes[i], found[i]);
            }
            report.endSection();
        }
    }
    private void findNIOFileObjects(Object heap, IAnalysisReport report) {
        String[] classes = {"java/nio/channels/DatagramChannel","java/nio/channels/FileChannel",
                "java/nio/channels/ServerSocketChannel","java/nio/channels/SocketChannel"};
        ClassInstanceCounter analyzer = new ClassInstanceCounter();
        // Same indexing as above: found[i] holds the count for the NIO class classes[i].
        int found[] = analyzer.countInstances(heap,classes);
        if (report != null) {
            report.startSection("NIO Information");
            for (int i=0;i<classes.length;i++) {
                report.printField("Number of "+classes[i], found[i]);
            }
            report.endSection();
        }
    }
}
