/*
 * Produces one stack listing for a Java thread in which Java frames and native frames are
 * interleaved by base pointer address. It can also flag frames whose base pointer falls outside
 * the thread's stack sections. setParent must supply the JavaThread first. produceReport then
 * calls initialize, which gathers Java frames from the thread and native frames from its
 * associated image thread, sorts them, and records the first native and first Java stack section.
 * The frame list, the sections and any initialization failure are cached per instance, so later
 * reports reuse them, and declareExtensions registers the bean under an extension point of
 * OneJavaThread.
 */
package com.ibm.dtfj.analyzer.jvm;

import com.ibm.dtfj.analyzer.base.SimpleAnalyzerBean;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.ext.IDeclareExtensions;
import com.ibm.dtfj.analyzer.ext.IReportOptions;
import com.ibm.dtfj.analyzer.helpers.OneImageSection;
import com.ibm.dtfj.analyzer.helpers.OneImageStackFrame;
import com.ibm.dtfj.analyzer.helpers.OneImageThread;
import com.ibm.dtfj.analyzer.helpers.OneJavaStackFrame;
import com.ibm.dtfj.analyzer.helpers.OneJavaThread;
import com.ibm.dtfj.analyzer.internal.reportextensions.SimpleExtensionRegistry;
import com.ibm.dtfj.analyzer.util.AnalyzerException;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageSection;
import com.ibm.dtfj.image.ImageStackFrame;
import com.ibm.dtfj.image.ImageThread;
import com.ibm.dtfj.java.JavaStackFrame;
import com.ibm.dtfj.java.JavaThread;

import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

/**
 * This Bean will produce a single stack trace that interleaves native and
 * Java frames.
 * 
 * <br /><br />
 * 
 * Bean Type: Plugin<br />
 * Parent: {@link com.ibm.dtfj.java.JavaThread}<br />
 * <br />
 * 
 * With addition of a default option at the level this bean works at.
 * Specifically, checkStackOverflow<br />
 * <br />
 * 
 * General approach is to gather all the native frames (OneImageStackFrame) and
 * Java frames (OneJavaStackFrame) for a particular thread and then sort them in
 * ascending order based on their base pointer.
 * 
 * The checkStackOverflow option reports frames whose base pointer lies outside
 * the native stack section (and, for Java frames, also outside the Java stack
 * section).
 */
public class CombinedStack extends SimpleAnalyzerBean implements IDeclareExtensions {

    /**
     * Looks up the bean through the inherited getInstance, keyed on this class name and the
     * thread, and casts the result to CombinedStack.
     */
    public static CombinedStack getInstance(IAnalyzerContext context, JavaThread parent)
    {
        return (CombinedStack)getInstance(context,CombinedStack.class.getName(),parent);
    }
    
    /**
     * Enforce that this is only initialized once
     */
    public void setParent(Object parent)
    {
        // Checked only when assertions are enabled; it guards the single assignment of
        // theJavaThread, from which the cached frames and sections are built.
        assert theJavaThread ==null;
        super.setParent(parent);
        // A parent that is not a JavaThread fails here with a ClassCastException, after the
        // superclass has already been given it.
        theJavaThread = (JavaThread)parent;
    }
    
    /**
     * Holds this class's option declarations; it is set before the static block further down runs,
     * because static initializers execute in text order.
     */
    private static IReportOptions localOptions = allocateReportOptions();
    
    private JavaThread theJavaThread;

    /**
     * Pairs a wrapped frame, Java or native, with the address of its base pointer, which is the
     * sort key.
     */
    private class OneFrame implements Comparable
    {
        long stack;
        Object frame;
        
        /**
         * Compares explicitly rather than subtracting the two longs, so addresses far apart cannot
         * overflow an int result; for stack 0x1000 against 0x2000 the result is -1.
         */
        public int compareTo(Object other)
        {
            long otherStack = ((OneFrame)other).stack;
            if (stack < otherStack) {
                return -1;
            } else if (stack > otherStack) {
                return 1;
            }
            return 0;
        }
    }
    
    /**
     * Together with the flag and the saved exception below, this makes initialize do its work at
     * most once per bean.
     */
    private Vector allFrames = null;
    private boolean allFramesInitialized = false;
    private DTFJException allFramesInitializationProblem = null;
    
    /**
     * Builds the sorted frame list and looks up the first native and Java stack sections; every
     * later call either returns at once or rethrows the DTFJException saved from the first
     * attempt.
     */
    private void initialize() throws DTFJException
    {
        if (allFramesInitialized) {
            if (allFramesInitializationProblem!=null) {
                throw allFramesInitializationProblem;
            } else {
                return;
            }
        }
        
        try {
            // The flag is set before any work so that a failure is not retried; the catch stores
            // the exception for later calls to rethrow.
            allFramesInitialized = true;
            allFrames = new Vector();
            
            // first pick up all the Java frame information
            Iterator it;
            it = theJavaThread.getStackFrames();
            JavaStackFrame f;
            while ((f=(JavaStackFrame)getNextValidObject(it,"Java Stack Frames",null))!=null) {
                OneFrame of = new OneFrame();
                of.frame = OneJavaStackFrame.getInstance(getContext(),f);
                // The frame's base pointer address is the key used to interleave it with the
                // native frames.
                of.stack = f.getBasePointer().getAddress();
                allFrames.add(of);
            }
            
            // now pick up all the native frame information
            OneImageThread oi = OneJavaThread.getInstance(getContext(),theJavaThread).getAssociatedImageThread(); 
            // The native frames come from the ImageThread wrapped by the Java thread's associated
            // image thread.
            it = ((ImageThread)oi.getParent()).getStackFrames();
            ImageStackFrame ifr;
            // Native frames are appended after all Java frames, and Collections.sort is stable, so
            // a Java frame and a native frame with the same base pointer keep the Java frame first
            // after sorting.
            while ((ifr=(ImageStackFrame)getNextValidObject(it,"Java Stack Frames",null))!=null) {
                OneFrame of = new OneFrame();
                of.frame = OneImageStackFrame.getInstance(getContext(),ifr);
                of.stack = ifr.getBasePointer().getAddress();
                allFrames.add(of);
            }
            
            // sort it all
            Collections.sort(allFrames);
            
            // now pickup the image stack information for the thread
            if (theImageStackArea==null) {
                Iterator imageSectionIt = ((ImageThread)oi.getParent()).getStackSections();
                // Only the first section is used; a null or empty iterator ends initialization
                // with an exception instead.
                if (imageSectionIt==null || imageSectionIt.hasNext()==false) {
                    theImageStackArea=null;
                    throw new AnalyzerException("Could not find image stack sections");
                }
                theImageStackArea = OneImageSection.getInstance(getContext(),(ImageSection)imageSectionIt.next());
                
                // fix up the image section
                if (theImageStackArea instanceof com.ibm.dtfj.analyzer.helpers.sov.OneImageSection) {
                    ((com.ibm.dtfj.analyzer.helpers.sov.OneImageSection)theImageStackArea).fixupImageSection();
                }
            }
            if (theJavaStackArea==null) {
                // The same lookup for the Java stack: the first section of the JavaThread becomes
                // theJavaStackArea, which only the Java-frame overflow check reads.
                Iterator javaSectionIt = theJavaThread.getStackSections();
                if (javaSectionIt==null || javaSectionIt.hasNext()==false) {
                    theJavaStackArea=null;
                    throw new AnalyzerException("Could not find Java stack sections");
                }
                theJavaStackArea = OneImageSection.getInstance(getContext(),(ImageSection)javaSectionIt.next());
            }
            
        } catch (DTFJException e) {
            // The message is logged with no report, then the exception is kept so repeated
            // produceReport calls report the same failure without rebuilding.
            logExceptionMessage("",e,null);
            allFramesInitializationProblem = e;
            throw allFramesInitializationProblem;
        }
    }
    
    /**
     * First native and Java stack sections of the thread, set by initialize; the overflow checks
     * read them, so those checks run only after initialize has succeeded.
     */
    private OneImageSection theImageStackArea = null;
    private OneImageSection theJavaStackArea  = null;
    
    static {
        // Declares the checkStackOverflow option with the value enabled when the class is loaded.
        localOptions.declareOption(CombinedStack.class.getName()+".checkStackOverflow", "enabled", "");
    }
    
    /**
     * Returns true when the native stack section reports the frame's base pointer as out of range.
     */
    private boolean checkStackOverflow(OneImageStackFrame f) throws DTFJException
    {
        ImagePointer stack = ((ImageStackFrame)f.getParent()).getBasePointer();
        if (theImageStackArea.isPointerInRange(stack)) {
            return false;
        }
        return true;
    }
    
    /**
     * A Java frame counts as in range if either the native or the Java stack section holds its
     * base pointer; true comes back only when both reject it.
     */
    private boolean checkStackOverflow(OneJavaStackFrame f) throws DTFJException
    {
        ImagePointer stack = ((JavaStackFrame)f.getParent()).getBasePointer();
        if (theImageStackArea.isPointerInRange(stack)) {
            return false;
        }
        if (theJavaStackArea.isPointerInRange(stack)) {
            return false;
        }
        return true;
    }
    
    /**
     * Reads the overflow option, builds the frames once through initialize, then prints each frame
     * in ascending address order with its own report; if initialization fails, the report holds
     * only the logged error.
     */
    public IAnalysisReport produceReport()
    {
        IAnalysisReport out = allocateReport(this);
        
        boolean checkStackOverflow = localOptions.checkGlobalOption(CombinedStack.class.getName()+".checkStackOverflow", true);
        
        try {
            initialize();
        } catch (DTFJException e) {
            logExceptionMessage("Combined stack",e,out);
            return out;
        }
        
        // Two nested sections are opened here and closed by the two endSection calls at the end.
        out.startSection("Combined stack (Java and native frames interleaved)");
        out.startSection();
        
        Iterator it = allFrames.iterator();
        while (it!=null && it.hasNext()) {
            OneFrame of = (OneFrame)it.next();
            if (of.frame instanceof OneImageStackFrame) {
                OneImageStackFrame oif = (OneImageStackFrame)of.frame;
                // The two labels have the same width so native and Java lines line up.
                out.printReport("(native)",oif.produceReport());
                if (checkStackOverflow) {
                    try {
                        // A failure in one check is logged and the loop moves on to the next
                        // frame.
                        if (checkStackOverflow(oif)) {
                            logMessage( IAnalyzerContext.LEVEL_DBDA_OBSERVATION_HIGH, 
                                        "Possible stack overflow - sp not in range for the native stack",
                                        out);
                        }
                    } catch (DTFJException e) {
                        logExceptionMessage("Check for stack overflow",e,out);
                    }
                }
            } else if (of.frame instanceof OneJavaStackFrame) {
                OneJavaStackFrame ojf = (OneJavaStackFrame)of.frame;
                out.printReport("(java  )",ojf.produceReport());
                if (checkStackOverflow) {
                    try {
                        if (checkStackOverflow(ojf)) {
                            logMessage( IAnalyzerContext.LEVEL_DBDA_OBSERVATION_HIGH, 
                                        "Possible stack overflow - sp not in range for the native or java stack",
                                        out);
                        }
                    } catch (DTFJException e) {
                        logExceptionMessage("Check for stack overflow",e,out);
                    }
                }
            } else {
                // Any other frame object is reported by its class name instead of being printed.
                logExceptionMessage("Unexpected stack frame type", 
                                    new AnalyzerException("Frame class name {0}",new Object[] {of.frame.getClass().getName()}),
                                    out);
            }
        }
        
        out.endSection();
        out.endSection();
        return out;
    }

    /**
     * Declares itself as an extension implementation for
     * OneJavaThread.ep.afterStackFramesInfo
     */
    public void declareExtensions(SimpleExtensionRegistry registry)
    {
        // Registers this class as a report extension provider under OneJavaThread's
        // afterStackFramesInfo extension point.
        getReportExtensionHelper().
            registerReportExtensionProvider( OneJavaThread.class.getName()+".ep.afterStackFramesInfo",
                                             CombinedStack.class.getName(),
                                             5000,
                                             null);
    }

    
}
