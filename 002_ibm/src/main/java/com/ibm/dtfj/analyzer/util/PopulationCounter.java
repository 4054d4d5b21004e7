package com.ibm.dtfj.analyzer.util;

import com.ibm.dtfj.analyzer.base.AnalyzerBase;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerBase;
import com.ibm.dtfj.analyzer.internal.ClassNameHelper;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaObject;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.TreeSet;

/**
 * Class to manage basic counting operations on objects and their classes
 */
public class PopulationCounter
{
    /** Context object */
    private IAnalyzerBase ctx;
    /** Total number of Java objects (excluding arrays) */
    private int nObjects;
    /** Total number of Java arrays */
    private int nArrayObjects;
    /** Total number of bytes used by Java objects (excluding arrays) */
    private long nObjectBytes;
    /** Total number of bytes used by Java arrays */
    private long nArrayBytes;
    /** Total number of classes */
    private int nClasses;
    /** Total number of array classes */
    private int nArrayClasses;
    /** Total number of errors */
    private int nErrors;
    /** Table of class counts keyed by class name */
    private Hashtable classes;
    /** Table of array class counts keyed by class name */
    private Hashtable arrays;
    
    /**
     * Clear all counters and tables
     */
    private void reset()
    {
        nObjects = 0;
        nArrayObjects = 0;
        nObjectBytes = 0;
        nArrayBytes = 0;
        nClasses = 0;
        nArrayClasses = 0;
        nErrors = 0;
        classes = null;
        arrays = null;
    }
    
    /**
     * Constructor for PopulationCounter
     */
    public PopulationCounter(IAnalyzerBase ctx)
    {
        super();
        this.ctx  = ctx;
    }

    /**
     * Get the total number of classes
     * @return total number of classes found
     */
    public int getTotalObjectClasses()
    {
        return nClasses;
    }

    /**
     * Get the total number of non array objects 
     * @return the total number of non array objects
     */
    public int getTotalObjects()
    {
        return nObjects;
    }

    /**
     * Get the total number of bytes used by non array objects 
     * @return the total number of bytes used by non array objects
     */
    public long getTotalObjectBytes()
    {
        return nObjectBytes;
    }

    /**
     * Get the total number of array classes 
     * @return the total number of array classes
     */
    public int getTotalArrayClasses()
    {
        return nArrayClasses;
    }

    /**
     * Get the total number of array objects 
     * @return the total number of array objects
     */
    public int getTotalArrayObjects()
    {
        return nArrayObjects;
    }

    /**
     * Get the total number of bytes used by arrays 
     * @return the total number of bytes used by arrays
     */
    public long getTotalArrayBytes()
    {
        return nArrayBytes;
    }
    
    /**
     * Walk the given objects and populate the various object and class count structures
     * @param it iterator of objects to count
     */
    public void buildTables(ObjectIterator it)
    {
        // Counters are zeroed and the iterator rewound, so a second buildTables call recounts from
        // scratch instead of adding to the previous totals.
        reset();
        it.reset();
        
        // Java objects
        try
        {
            classes = new Hashtable();
            arrays = new Hashtable();
            
            // The inner try wraps each object, so any exception while counting one object,
            // including one from next(), only increments nErrors and the walk goes on. The outer
            // catch only sees a NoSuchElementException thrown by hasNext().
            while (it.hasNext()) try
            {
                JavaObject obj = it.next();
                JavaClass cls = obj.getJavaClass();
                if (cls == null)
                {
                    // should not happen
                    UnexpectedNullException e = new UnexpectedNullException();
                    // An object with a null class is passed to handleError but is not counted in
                    // nErrors or in any total.
                    handleError("getJavaClass returned null",e);
                }
                else
                {
                    // The canonical name is the table key, so all objects whose class names give
                    // the same canonical name share one entry.
                    String key = ClassNameHelper.makeCanonicalName(cls.getName());
                    long   bytes = obj.getSize();
                    
                    if (obj.isArray())
                    {
                        nArrayObjects++;
                        // The element count feeds the min, max and average length column, while
                        // bytes come separately from getSize.
                        int size = obj.getArraySize();
                        ArrayCount c;
                        c = (ArrayCount)arrays.get(key);
                        if (c == null)
                        {
                            c = new ArrayCount(key);
                            arrays.put(key, c);
                        }
                        c.addSize(size);
                        c.addBytes(bytes);
                        
                        nArrayBytes += bytes;
                    }
                    else
                    {
                        nObjects++;
                        CountedName c;
                        c = (CountedName)classes.get(key);
                        if (c == null)
                        {
                            c = new CountedName(key);
                            classes.put(key, c);
                        }
                        c.increment();
                        c.addBytes(bytes);
                        
                        nObjectBytes += bytes;
                    }
                }
            }
            catch (Exception e)
            {
                nErrors++;
            }
        }
        catch (NoSuchElementException e)
        {
            handleError("Error during iteration",e);
        }
    }
    
    private void handleError(String msg,Exception e)
    {
        // An AnalyzerBase context handles the error itself, and any other context only gets a "msg
        // : exception" message. ctx must be non-null whenever an error is reported.
        if (ctx instanceof AnalyzerBase)
            ((AnalyzerBase)ctx).handleError(msg, e);
        else
            ctx.getContext().outputMessage(msg + " : " + e);
    }

    /**
     * Print the collected data to the given report
     * @param title the report title to print
     */
    public void printReport(String title,IAnalysisReport report)
    {
        // buildTables must have run first. Until then classes and arrays are null, as reset leaves
        // them.
        if (report == null)
        {
            throw new IllegalArgumentException("No report object given");
        }
        report.startSection(title);
        
        // scalars
        TreeSet sc = new TreeSet(classes.values());
        
        // nClasses is set here from the sorted set, not during the walk. getTotalObjectClasses
        // therefore returns 0 until printReport has run after buildTables.
        nClasses = sc.size();
        // The error total appears only when at least one object failed.
        if (nErrors > 0)
            report.printField("Total errors",nErrors); //$NON-NLS-1$   
        report.printField("Total classes",nClasses); //$NON-NLS-1$
        
        // skip the table if no data
        if (nClasses > 0)
        {
            // print the column headings
            report.startFormatSection("FORMAT_COLUMNS","1 1 4"); //$NON-NLS-1$ //$NON-NLS-2$
            report.printLiteral("count"); //$NON-NLS-1$
            report.printLiteral("bytes"); //$NON-NLS-1$
            report.printLiteral("name"); //$NON-NLS-1$
            report.endSection();
        
            // print the data in the given order
            Iterator cit = sc.iterator();
            while (cit.hasNext())
            {
                CountedName c = (CountedName)cit.next();
                // This row format must stay identical to the heading format above so the columns
                // line up. The array table follows the same rule with its own format.
                report.startFormatSection("FORMAT_COLUMNS","1 1 4"); //$NON-NLS-1$ //$NON-NLS-2$
                report.printLiteral(c.getCount()+""); //$NON-NLS-1$
                report.printLiteral(c.getBytes()+""); //$NON-NLS-1$
                report.printLiteral(c.getName());
                report.endSection();
            }
        }
        
        // arrays
        TreeSet sa = new TreeSet(arrays.values());
        
        // As with nClasses, getTotalArrayClasses stays 0 until this point is reached.
        nArrayClasses = sa.size();
        report.printField("Total array classes",nArrayClasses); //$NON-NLS-1$
        
        // done here to keep the arrays away if no data
        if (nArrayClasses > 0)
        {
            // print the column headings
            report.startFormatSection("FORMAT_COLUMNS","1 1 2 5"); //$NON-NLS-1$ //$NON-NLS-2$
            report.printLiteral("count"); //$NON-NLS-1$
            report.printLiteral("bytes"); //$NON-NLS-1$
            report.printLiteral("length(min,max,average)"); //$NON-NLS-1$
            report.printLiteral("name"); //$NON-NLS-1$
            report.endSection();
            
            // print the data in the given order
            Iterator ait = sa.iterator();
            while (ait.hasNext())
            {
                ArrayCount c = (ArrayCount)ait.next();
                report.startFormatSection("FORMAT_COLUMNS","1 1 2 5"); //$NON-NLS-1$ //$NON-NLS-2$
                report.printLiteral(c.getCount()+""); //$NON-NLS-1$
                report.printLiteral(c.getBytes()+""); //$NON-NLS-1$
                report.printLiteral(c.getMinElements()+","+c.getMaxElements()+","+c.getAverageElements()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                report.printLiteral(c.getName());
                report.endSection();
            }
        }
        
        report.endSection();
    }
    
    /**
     * walk the given objects and during the walk, gather the population statistics.
     * At the end, print those statistics to the given report.
     * @param title the report title to print
     * @param itr iterator listing objects to display
     * @param report destination for results  
     */
    public void analyzeAndReport(String title,ObjectIterator itr,IAnalysisReport report)
    {
        // The order matters: printReport reads the tables and totals that buildTables fills.
        buildTables(itr);
        printReport(title,report);
    }
}
