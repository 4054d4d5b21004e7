/*
 * Builds the report for one native thread of a dump image: its ID, the associated Java thread and
 * thread properties, the native stack sections, the stack frames and the registers. setParent
 * stores the thread, asserts that this happens only once, and every other method reads the stored
 * thread, so it must be set first. A static option set declared under the class name chooses which
 * parts produceReport prints and caps how many frames are printed. Register values are looked up
 * through a table built once on first use, which getTopOfStack uses with the stack pointer
 * register name from SystemModel. The associated Java thread counts as unknown until
 * setAssociatedJavaThread is called.
 */
package com.ibm.dtfj.analyzer.helpers;

import com.ibm.dtfj.analyzer.base.SimpleAnalyzerBean;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.ext.IMessageLogger;
import com.ibm.dtfj.analyzer.ext.IReportOptions;
import com.ibm.dtfj.analyzer.helpers.base.SystemModel;
import com.ibm.dtfj.analyzer.util.AnalyzerException;
import com.ibm.dtfj.analyzer.util.UnexpectedNullException;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImageRegister;
import com.ibm.dtfj.image.ImageSection;
import com.ibm.dtfj.image.ImageStackFrame;
import com.ibm.dtfj.image.ImageThread;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class OneImageThread
    extends SimpleAnalyzerBean
{
    
    
    /**
     * The thread under analysis; it stays null until setParent runs.
     */
    private ImageThread theImageThread;
    
    /**
     * Delegates to the shared bean factory under this class's name, with the thread as parent, and
     * casts the result to this class.
     */
    static public OneImageThread getInstance(IAnalyzerContext context, ImageThread parent) {
        return (OneImageThread)SimpleAnalyzerBean.getInstance(context, OneImageThread.class.getName(), parent);
    }

    
    
    public void setParent(Object parent) {
        // The assert only trips when assertions are enabled; it stops an instance from being
        // rebound to a second thread.
        assert (theImageThread == null);
        super.setParent(parent);
        theImageThread = (ImageThread)parent;
    }
    
    
    public ImageThread getImageThread() {
        return theImageThread;
    }
    

    /**
     * The flag separates "not yet known" from "known to have none": associatedJavaThread being
     * null with the flag true means there is no Java thread, while the flag being false means the
     * answer is unknown.
     */
    private boolean knownAssociatedJavaThread = false;
    private OneJavaThread associatedJavaThread = null;
    
    public OneJavaThread getAssociatedJavaThread() throws DataUnavailable {
        // Until setAssociatedJavaThread has been called, this throws DataUnavailable rather than
        // returning null.
        if (knownAssociatedJavaThread) {
            return associatedJavaThread;
        } else {
            throw new DataUnavailable("Analyzer for OneImageThread does not know if there is an associated JavaThread");
        }
    }

    
    public void setAssociatedJavaThread(OneJavaThread associatedJavaThread) {
        // Passing null records that there is definitely no Java thread, and printBasicInfo then
        // prints "none" instead of "unknown".
        this.associatedJavaThread = associatedJavaThread;
        this.knownAssociatedJavaThread = true;
    }
    
    
    /*
     * Report Formatting
     */

    
    private static IReportOptions localOptions = allocateReportOptions();
    static {
        // Option keys carry the fully qualified class name, and produceReport rebuilds the same
        // prefix to read them, so both must stay in step.
        String prefix = OneImageThread.class.getName();
        // There are several contents within the full ImageThread Report - this is a list
        // of them in the order in which they will be processed (which is also a reasonable
        // order for printing).
        localOptions.declareOption(prefix + ".basic", "enabled", ""); 
        localOptions.declareOption(prefix + ".stack.area", "enabled", ""); 
        localOptions.declareOption(prefix + ".stack.frames", "enabled", ""); 
        localOptions.declareOption(prefix + ".registers", "enabled", "");
        
        // The limit is stored as text and parsed with Integer.parseInt in produceReport, so a
        // non-numeric value would throw NumberFormatException there.
        localOptions.declareOption(prefix + ".maxframes", 
                "250", 
                "Maximum number of stack frames to print");
    }

    
    /**
     * Basic Thread Information
     */
    public void printBasicInfo(IAnalysisReport out) {
        try {
            // There are three outcomes: a link to the Java thread when one is set, "none" when
            // null was set, and "unknown" when nothing was set.
            OneJavaThread jt = getAssociatedJavaThread();
            if (jt != null) {
                out.printIdent("Associated Java Thread", jt.getParent());
            } else {
                out.printField("Associated Java Thread", "none");
            }
        } catch (DataUnavailable ex) {
            out.printField("Associated Java Thread", "unknown");
        }
        
        Properties props = theImageThread.getProperties();
        if (props != null) {
            out.startSection("Properties");
            // Properties are printed in the hash table's iteration order, not sorted by key.
            Iterator it = props.keySet().iterator();
            while (it.hasNext()) {
                String key = (String)it.next();
                out.printField(key, props.get(key).toString());
            }
            out.endSection();
        } else {
            logExceptionMessage("Properties", new UnexpectedNullException(), out);
        }
    }
    
    
    /**
     * Thread stack area information
     */
    public void printStackAreaInfo(IAnalysisReport out) {
        Iterator it = theImageThread.getStackSections();
        if (it != null && it.hasNext()) {
            ImageSection is;
            // The loop ends when getNextValidObject returns null.
            while ((is = (ImageSection)getNextValidObject(it, "Native Stack Area", out)) != null) {
                OneImageSection ois = OneImageSection.getInstance(getContext(), is);
                // The platform-specific section subclass is fixed up before its parent is printed,
                // the same way getStackSection does it.
                if (ois instanceof com.ibm.dtfj.analyzer.helpers.sov.OneImageSection) {
                    ((com.ibm.dtfj.analyzer.helpers.sov.OneImageSection)ois).fixupImageSection();
                }
                out.printIdent("Native Stack Area", ois.getParent());
            }
        } else {
            logExceptionMessage("Native Stack Area", new UnexpectedNullException(), out);
        }
    }
    
    /**
     * Stack Frames
     */
    public void printStackFramesInfo(IAnalysisReport out, int maxFrames) {
        // countFrames counts every frame read, whether printed or not; countDups is the length of
        // the current run of frames equal to their predecessor; suppressedDups counts frames of
        // that run that were not printed.
        int countFrames = 0;
        int maxDups = 3;  // Set limit here on number of consecutive (StackFrame) duplicates
        int countDups = 0;
        int suppressedDups = 0;   // Length of the current run of suppressed duplicates
        OneImageStackFrame previous = null;

        out.startSection("Native Stack Frames");
        try {
            Iterator it = theImageThread.getStackFrames();
            if (it != null && it.hasNext()) {
                ImageStackFrame f;
                while ((f = (ImageStackFrame)getNextValidObject(it, "Native Stack Frames", out)) != null) {
                    // The counter rises on every frame, so frames past maxFrames are still counted
                    // (but not printed) and the total can be reported after the loop.
                    if (++countFrames <= maxFrames) {
                        OneImageStackFrame oif = OneImageStackFrame.getInstance(getContext(), f);
                        // previous is updated for suppressed frames too, so each frame is compared
                        // with the one directly before it. With maxDups 3 and five identical
                        // frames A A A A A: the first A goes through the else branch, the second
                        // (countDups 1) and third (2) are printed, and the fourth (3) and fifth
                        // (4) are suppressed, leaving suppressedDups at 2.
                        if (previous != null && oif.checkForDuplicate(previous)) {
                            // Check for reaching maxDups in a row. If so, count additional frames not printed
                            if (++countDups < maxDups) {
                                out.printReport(oif.produceReport());
                            } else {
                                ++suppressedDups;
                            }
                        } else {
                            // Report on a duplicate sequence, then reset the counters - this works
                            // for any number of duplicates except when at the end of the stack.
                            // The END case is dealt with below. 
                            if (suppressedDups > 0) {
                                Object[] parms = new Object[] {new Integer(suppressedDups)};
                                logExceptionMessage(IMessageLogger.LEVEL_DBDA_DUMP_MINOR,
                                                    "Native stack frames - omitted {0} duplicate frames",
                                                    parms, 
                                                    out);
                                suppressedDups = 0;
                            }
                            countDups = 0; // First instance of a run may be allowed
                            out.printReport(oif.produceReport());
                        }
                        previous = oif;
                        continue;
                    }
                    // With the default limit of 250, the scan stops once 2501 frames have been
                    // read.
                    if (countFrames > maxFrames * 10) {
                        break;  // Abandon the stack scan once it is far beyond the print limit
                    }
                }
                // Report on a run of duplicates still in progress at the end of the stack
                if (suppressedDups > 0) {
                    Exception ex = new AnalyzerException("Native stack frames - omitted {0} duplicate frames", 
                                                         new Object[] {new Integer(suppressedDups)});
                    logExceptionMessage("Native stack frames - omitted duplicate frames", ex, out);
                }
            } else {
                logExceptionMessage("Native Stack Frames", new UnexpectedNullException(), out);
            }

            Object[] parms;
            // This is true only when more frames were read than printed; the same parms array is
            // then reused with the total count in place of the limit.
            if (countFrames > maxFrames) {
                parms = new Object[] {new Integer(maxFrames)};
                logExceptionMessage(IMessageLogger.LEVEL_DBDA_DUMP_MINOR,
                                    "Native stack frames dump is too long - output stopped" 
                                    + " at {0} frames", parms, out);
                // Change parms content from maxFrames to countFrames
                parms[0] = new Integer(countFrames);
                // A scan abandoned beyond ten times the limit is logged at major level, otherwise
                // at minor level; the count includes the frame that triggered the break.
                if (countFrames > maxFrames * 10) {
                    logExceptionMessage(IMessageLogger.LEVEL_DBDA_TOOL_MAJOR,
                             "Huge native stack found - scanning abandoned at {0} frames", 
                             parms, out);
                } else {
                    logExceptionMessage(IMessageLogger.LEVEL_DBDA_TOOL_MINOR,
                            "Large native stack found {0} frames", 
                            parms, out);
                }
            }
        } catch (DTFJException ex) {
            // Whatever DTFJException ends the scan, the section is still closed below.
            logExceptionMessage("Native Stack Frames", ex, out);
        }
        out.endSection();
    }

    
    /**
     * Register Information - a cached table of the thread's registers, plus a report section.
     */
    private boolean registerTableInitialized = false;
    /**
     * Maps upper-cased register names to their ImageRegister objects.
     */
    private Hashtable registerTable = null;
    private DTFJException registerTableInitializationProblem = null;
    
    public long getRegisterValue(String regName) 
        throws DTFJException
    {
        // A null register name yields 0
        if (regName == null) {
            // A null name yields 0 rather than an exception.
            return 0;  
        }
        
        // Both stored and requested names are upper-cased, so lookups ignore case: "esp" and "ESP"
        // find the same entry.
        regName = regName.toUpperCase();
        
        // Initialize the register table on first use
        if (! registerTableInitialized) {
            // The flag is set before the table is filled, so if filling throws, later calls will
            // not rebuild it and will use whatever entries were stored.
            registerTableInitialized = true;
            registerTable = new Hashtable ();
            try {
                Iterator it = theImageThread.getRegisters();
                if (it != null && it.hasNext()) {
                    ImageRegister ir;
                    while ((ir = (ImageRegister)getNextValidObject(it, "A Register", null)) != null) {
                        try {
                            // A register whose name is null is skipped by the empty catch; when
                            // two registers share a name, the later one replaces the earlier.
                            String regName2 = ir.getName().toUpperCase();
                            registerTable.put(regName2, ir);
                        } catch (NullPointerException e) {
                        }
                    }                
                }
            } catch (NullPointerException e) {
                throw e;
            }
        }
        
        // Report any problem recorded while building the register table
        if (registerTableInitializationProblem != null) {
            throw registerTableInitializationProblem;
        }
        
        // An unknown name throws AnalyzerException carrying the upper-cased name; the value is
        // converted with longValue, so a wider number keeps only its low 64 bits.
        ImageRegister  reg = (ImageRegister)registerTable.get(regName);
        if (reg != null) {
            return reg.getValue().longValue();
        } else {
            throw new AnalyzerException("Unknown register name: {0}", new Object[] {regName});
        }
    }
    
    
    public void printRegisterInfo(IAnalysisReport out) {
        Iterator it = theImageThread.getRegisters();
        out.startSection("Registers");
        if (it != null && it.hasNext()) {
            // Each row holds three name/value pairs, with the name and the value each in its own
            // verbatim cell.
            out.startFormatSection("FORMAT_COLUMNS", "3 5 3 5 3 5");
            int count = 0;
            ImageRegister ir;
            while ((ir = (ImageRegister)getNextValidObject(it, "A Register", out)) != null) {
                // Before the fourth, seventh and each later third register, the full row is closed
                // and a new one opened: count 3 closes the row holding registers 1 to 3.
                if (count != 0 && count % 3 == 0) {
                    out.endSection();
                    out.startFormatSection("FORMAT_COLUMNS", "3 5 3 5 3 5");
                }
                ++count;
                out.startFormatSection("FORMAT_VERBATIM");
                    out.printLiteral(ir.getName());
                out.endSection();
                out.startFormatSection("FORMAT_VERBATIM");
                    out.printLiteral(": ");
                    try {
                        out.printFieldHex(ir.getName(), ir.getValue().longValue());
                    } catch (DTFJException ex) {
                        // When reading the value fails, the register name is logged first and then
                        // the exception, and the verbatim cell is still closed.
                        logMessage(IMessageLogger.LEVEL_DBDA_DUMP_MINOR, 
                                   "Error printing information for register {0}", ir.getName(), out);
                        logExceptionMessage("Error printing register information", ex, out);
                    }
                out.endSection();
            }
            // Closes the last, possibly partial, row; the Registers section itself is closed after
            // the if/else.
            out.endSection();
        } else {
            logExceptionMessage("Registers", new UnexpectedNullException(), out);
        }
        out.endSection();
    }
    
    
    /**
     * Complete ImageThread Report
     */
    public IAnalysisReport produceReport() {
        IAnalysisReport out = allocateReport(theImageThread);
        
        String prefix = OneImageThread.class.getName();
        // Each part is enabled or disabled through the options declared in the static block, using
        // the same prefix.
        boolean includeBasicInfo = localOptions.checkGlobalOption(prefix + ".basic", true);
        boolean includeStackAreaInfo = localOptions.checkGlobalOption(prefix + ".stack.area", true);
        boolean includeStackFramesInfo = localOptions.checkGlobalOption(prefix + ".stack.frames", true);
        boolean includeRegistersInfo = localOptions.checkGlobalOption(prefix + ".registers", true);

        out.startIdentitySection();
            // The identity section holds only the thread ID; a failure to read it is logged inside
            // the section, which is still closed.
            try {
                out.printField("ID", theImageThread.getID());
            } catch (DTFJException ex) {
                logExceptionMessage("ID", ex, out);
            }
        out.endSection();

        // The parts are printed in the same order as they are declared in the static block.
        if (includeBasicInfo) {
            printBasicInfo(out);
        }
        if (includeStackAreaInfo) {
            printStackAreaInfo(out);
        }
        if (includeStackFramesInfo) {
            printStackFramesInfo(out,
                    Integer.parseInt(localOptions.getGlobalOption(prefix + ".maxframes")));
        }
        if (includeRegistersInfo) {
            printRegisterInfo(out);
        }
        
        return out;
    }
    
    
    /**
     * Get the register defined as being the Stack Pointer for the current system and return
     * its current value. On a normal stopped image this may be used to identify the top of stack.
     * @return value of the stack pointer register
     * @throws DTFJException
     */
    public long getTopOfStack()
        throws DTFJException
    {
        // SystemModel is loaded by class name from the context and supplies the stack pointer
        // register name, which is looked up without regard to case; a null name would make the
        // result 0.
        SystemModel mod = (SystemModel)this.getContext().loadAnalyzer("com.ibm.dtfj.analyzer.helpers.base.SystemModel");
        long val = this.getRegisterValue(mod.getStackPointerRegister());
        return val;
    }
    
    
    /**
     * Get the ImageSection representing the current StackSection. If there is no StackSection
     * at all then NULL is returned, but where multiple stack sections are reported
     * an Exception is thrown.
     * @return OneImageSection representing the stack used by this thread
     * @throws DTFJException
     */
    public OneImageSection getStackSection()
        throws DTFJException {
        Iterator it = theImageThread.getStackSections();            
        // The first valid section is read without a report, so problems with it are not printed;
        // no section at all returns null.
        ImageSection is = (ImageSection)getNextValidObject(it, "Native Stack Area", null);
        if (is == null) {
            return null;
        }
        // A second section is an error; its message carries the thread ID, or "?" if the ID cannot
        // be read.
        if (it.hasNext()) {
            String id;
            try { 
                id = theImageThread.getID(); 
            } catch (DTFJException e) {
                id = "?";
            } catch (NullPointerException e) {
                id = "?";
            }
            throw new AnalyzerException("OneImageThread.getStackSection(): thread has more than one stack section: {0}",
                                        new Object[] {id});
        }
        OneImageSection ois = OneImageSection.getInstance(getContext(), is);
        // The platform-specific subclass is fixed up before it is returned, as printStackAreaInfo
        // does.
        if (ois instanceof com.ibm.dtfj.analyzer.helpers.sov.OneImageSection) {
            ((com.ibm.dtfj.analyzer.helpers.sov.OneImageSection)ois).fixupImageSection();
        }
        return ois;
    }
}
