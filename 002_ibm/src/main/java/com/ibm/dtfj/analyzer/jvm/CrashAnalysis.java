/*
 * Builds a crash report for the current process. It starts with a header giving the signal number
 * and name, the EIP register, the process and thread identifiers and the thread count, then lists
 * the loaded libraries. Next come details of the current thread, reported as the fault thread,
 * with its interleaved Java and native stack, and finally listings of all threads. produceReport
 * drives these steps in that order and delegates the libraries, the combined stack and the thread
 * listings to other beans as embedded reports. setParent must supply the JavaRuntime before
 * produceReport runs, since the thread sections use it.
 */
package com.ibm.dtfj.analyzer.jvm;

import com.ibm.dtfj.analyzer.base.SimpleAnalyzerBean;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.ext.IReportOptions;
import com.ibm.dtfj.analyzer.helpers.AllImageThreads;
import com.ibm.dtfj.analyzer.helpers.AllJavaThreads;
import com.ibm.dtfj.analyzer.helpers.AllLibraries;
import com.ibm.dtfj.analyzer.helpers.OneImageThread;
import com.ibm.dtfj.analyzer.helpers.OneJavaThread;
import com.ibm.dtfj.analyzer.util.UnexpectedNullException;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.image.ImageThread;
import com.ibm.dtfj.java.JavaRuntime;

/**
 * Crash Analysis Bean
 * 
 * <br />
 * <br />
 * 
 * Bean State: EXPERIMENTAL (alpha)<br />
 * Bean Type: NORMAL<br />
 * Parent: {@link com.ibm.dtfj.java.JavaRuntime}
 */
public class CrashAnalysis extends SimpleAnalyzerBean
{
        static {
                // Runs once when the class loads, activating the extensions for CombinedStack and
                // the two thread wrapper classes so they can contribute to the thread reports
                // below.
                getReportExtensionHelper().activateExtensionsForAnalyzer(CombinedStack.class.getName());
                getReportExtensionHelper().activateExtensionsForAnalyzer("com.ibm.dtfj.analyzer.helpers.OneJavaThread");
                getReportExtensionHelper().activateExtensionsForAnalyzer("com.ibm.dtfj.analyzer.was.wrappers.OneWASThread");
        }
        
        public String getVersion()
        {
                return "0.0.1.20070207-EXPERIMENTAL(alpha)";
        }
        
        public String getShortDescription()
        {
                return getString("CrashAnalysis.ShortDesc");
        }
        
        public boolean isPrimaryAnalyzer() {
                return true;
        }

        /**
         * Fetches the instance through the inherited lookup, keyed on this class name and the
         * runtime.
         */
        public static CrashAnalysis getInstance( IAnalyzerContext context, JavaRuntime parent )
        {
                return (CrashAnalysis)getInstance(context,CrashAnalysis.class.getName(),parent);
        } 

        private JavaRuntime theJavaRuntime;

        public void setParent( Object parent )
        {
                // Checked only when assertions are enabled; it guards the single assignment of
                // theJavaRuntime.
                assert theJavaRuntime == null;

                super.setParent(parent);
                theJavaRuntime = (JavaRuntime)parent;
        }

        public IAnalysisReport produceReport()
        {
                IAnalysisReport out = allocateReport(null);

                try {
                        ImageProcess theImageProcess = getContext().getCurrentProcess();
                        ImageThread theImageThread = theImageProcess.getCurrentThread();
                        OneImageThread theOneImageThread = OneImageThread.getInstance(getContext(), theImageThread);

                        /* Header */
                        out.startSection("Header information","TAG_STANDOUT");
                        out.printField("Exception/signal number", theImageProcess.getSignalNumber());

                        String signalName;
                        try {
                                // getSignalName may fail with either a NullPointerException or a
                                // DTFJException; both are logged and the name falls back to "?" so
                                // the header still prints.
                                signalName = theImageProcess.getSignalName();
                        } catch(NullPointerException e) {
                                /* the signal name may not be obtainable */
                                logExceptionMessage("Signal name", e, out);
                                signalName = "?";
                        } catch(DTFJException e) {
                                /* the signal name may not be obtainable */
                                logExceptionMessage("Signal name", e, out);
                                signalName = "?";
                        }
                        
                        out.printField("Signal name", signalName);

                        // Without a wrapper for the current thread, the EIP value and thread id
                        // are replaced by logged UnexpectedNullException entries.
                        if (theOneImageThread != null) {
                                out.printFieldHex("fault_eip", theOneImageThread.getRegisterValue("EIP"));
                        } else {
                                logExceptionMessage("fault_eip", new UnexpectedNullException(), out);
                        }
                        out.printIdent("fault_pid", theImageProcess);
                        if (theOneImageThread != null) {
                                out.printIdent("fault_tid", theImageThread);
                        } else {
                                logExceptionMessage("fault_tid", new UnexpectedNullException(), out);
                        }
                        out.printField("Thread count", AllImageThreads.getInstance(getContext(), theImageProcess).getThreadsCount());
                        out.endSection();

                        /* Library list */
                        out.startSection("Loaded libraries","TAG_STANDOUT");

                        // The AllLibraries bean produces the library list for this process,
                        // embedded inside the section.
                        printEmbeddedReport(out, "", AllLibraries.class.getName(), theImageProcess, null);

                        out.endSection();

                        // Java threads are associated with image threads here, before
                        // getAssociatedJavaThread is called on the fault thread below.
                        AllJavaThreads.getInstance(getContext(), theJavaRuntime).initializeJavaThreadAssociation();

                        if (theOneImageThread != null) {
                                /* thread information */
                                OneJavaThread theOneJavaThread = theOneImageThread.getAssociatedJavaThread();
                                out.startSection("Fault thread information","TAG_STANDOUT");
                                out.printIdent("Native thread name", theImageThread);
                                // The associated Java thread is named here and is also the parent
                                // of the embedded CombinedStack report.
                                out.printIdent("Java thread name", theOneJavaThread.getParent());
                                theOneImageThread.printStackAreaInfo(out);
                                theOneImageThread.printRegisterInfo(out);
                                
                                printEmbeddedReport(out, "", CombinedStack.class.getName(), theOneJavaThread.getParent(), null);
                                out.endSection();
                        } else {
                                logExceptionMessage("Fault thread information", new UnexpectedNullException(), out);
                        }

                        /* All thread information */
                        out.startSection("All threads","TAG_STANDOUT");
                        // A fresh option set limits per-thread output: Java threads show basic,
                        // stack-area, native and extension data without objects, monitors or frame
                        // lists; image threads show registers and stack areas, and the image
                        // thread listing is set to cover only unassociated threads.
                        IReportOptions curOptions = allocateReportOptions();
                        curOptions.setOption(OneJavaThread.class.getName()+".basic=enabled");
                        curOptions.setOption(OneJavaThread.class.getName()+".object=disabled");
                        curOptions.setOption(OneJavaThread.class.getName()+".monitor=disabled");
                        curOptions.setOption(OneJavaThread.class.getName()+".stack.area=enabled");
                        curOptions.setOption(OneJavaThread.class.getName()+".stack.frames=disabled");
                        curOptions.setOption(OneJavaThread.class.getName()+".native=enabled");
                        curOptions.setOption(OneJavaThread.class.getName()+".extensions=enabled");
                        curOptions.setOption("com.ibm.dtfj.analyzer.was.wrappers.OneWASThread=enabled");
                        curOptions.setOption(OneImageThread.class.getName()+".basic=enabled");
                        curOptions.setOption(OneImageThread.class.getName()+".stack.area=enabled");
                        curOptions.setOption(OneImageThread.class.getName()+".stack.frames=disabled");
                        curOptions.setOption(OneImageThread.class.getName()+".registers=enabled");
                        curOptions.setOption(CombinedStack.class.getName()+"=enabled");
                        curOptions.setOption(AllImageThreads.class.getName()+"=enabled");
                        curOptions.setOption(AllImageThreads.class.getName()+".associated=disabled");
                        curOptions.setOption(AllImageThreads.class.getName()+".unassociated=enabled");
                        curOptions.setOption(OneImageThread.class.getName()+".stack.frames=enabled");

                        // The same options go to both listings: first the Java threads of the
                        // runtime, then the image threads of the process.
                        printEmbeddedReportWithOptions(out, "", AllJavaThreads.class.getName(), theJavaRuntime, curOptions, null);
                        printEmbeddedReportWithOptions(out, "", AllImageThreads.class.getName(), theImageProcess, curOptions, null);
                        out.endSection();
                } catch(DTFJException e) {
                        // A DTFJException from any step ends the report at that point; it is
                        // logged and the partial report is returned.
                        logExceptionMessage("Exception during crash analysis", e, out);
                }
                return out;
        }
}
