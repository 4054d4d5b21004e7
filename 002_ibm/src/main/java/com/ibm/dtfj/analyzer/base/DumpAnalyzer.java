/*
 * Runs a list of dump analyzers over one extracted dump, or over every .dmp.zip in a directory,
 * and gathers everything into one formatted report. A constructor fixes the dump name, parameters
 * and analyzer list, then analysisRequired lazily builds the shared template ImageContext and
 * output report, edits and checks the list and may print help. run or analyzeFile then sends each
 * dump through analyzeExtractedFile, which works on a fresh ImageContext copied from the template
 * and merges its messages and highest log level back into this logger. produceReport finally
 * combines observations, analysis output, errors and captured console text. main is the
 * command-line entry point and analyze the string-returning one.
 */
package com.ibm.dtfj.analyzer.base;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerBase;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.ext.IProgress;
import com.ibm.dtfj.analyzer.internal.AnalyzerContext;
import com.ibm.dtfj.analyzer.internal.ImageContext;
import com.ibm.dtfj.analyzer.internal.MessageLogger;
import com.ibm.dtfj.analyzer.internal.ProgressFile;
import com.ibm.dtfj.analyzer.internal.StreamRedirector;
import com.ibm.dtfj.analyzer.internal.Version;
import com.ibm.dtfj.analyzer.util.RuntimeParameters;
import com.ibm.dtfj.analyzer.util.SimpleVector;
import com.ibm.dtfj.image.Image;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class to provide an interface to run the analyzers for an arbitrary dump file.
 */
public class DumpAnalyzer extends MessageLogger
                          implements IProgress
{
    /**
     * Used when the caller gives a null or empty analyzer list; checkHelp also prints its first
     * entry as the default.
     */
    private static String[] DEFAULT_ANALYZERS = {
            "general.sml"
    };

    /**
     * Appended to the list by the -list option, or made the whole list when the dump name itself
     * is "-list".
     */
    private static String[] LIST_ANALYZERS = {
        "help.sml"
    };


    // Default rate at which the dump is analyzed
    private static int DUMP_READING_RATE = 1000;// 1 kB / msec
    // Default time per analyzer
    private static int ANALYZER_TIME = 100;
    // Set to true to terminate the VM if severe error occurs during run
    private static boolean TERMINATE_VM = true;

    /**
     * Dump file or directory name; "-help" and "-list" here act as commands instead of paths.
     */
    private String fname;
    /**
     * Set only by the parameters-based constructor; when false, runAnalysis skips subdirectories.
     */
    private boolean recurse = false;
    /**
     * May contain the keyword "analyze", whose next entry is then a script name and not an
     * analyzer name.
     */
    private String[] analyzers;
    private String scriptDir;
    private String logFileName;
    /**
     * Template context created once by init; each dump gets its own copy, and reports are
     * allocated and formatted through it.
     */
    private ImageContext dummyContext;
    /**
     * Collects help text, dump-processing reports and every analyzer's report; it becomes the
     * "Analysis results" section.
     */
    private IAnalysisReport output;
    private RuntimeParameters parms;
    private ClassLoader loader = null;
    /**
     * At most one monitor; when it is null, the notify methods print progress to System.out.
     */
    private IProgress progressMonitor;

    /**
     * Constructor
     * 
     * @param fname name of the dump file or directory
     * @param parms runtime parameters
     */
    public DumpAnalyzer(String fname, RuntimeParameters parms) {
        // Recursion into subdirectories is switched on only for this constructor, after the
        // three-argument one has run.
        this(fname, parms.getAnalyzers(), parms);
        recurse = true;
    }

    /**
     * Constructor
     * 
     * @param fname name of the dump file or directory
     * @param analyzers analyzers to run on the file
     */
    public DumpAnalyzer(String fname, String[] analyzers) {
        // An empty parameter string means every parameter lookup falls back to its default.
        this(fname, analyzers, new RuntimeParameters(""));
    }

    public DumpAnalyzer(String fname, String[] analyzers, RuntimeParameters parms) {
        this.fname = fname;
        this.parms = parms;

        // A null or zero-length list is replaced by DEFAULT_ANALYZERS, so later loops never see a
        // null array.
        if ((analyzers == null) || (analyzers.length == 0)) {
            this.analyzers = DEFAULT_ANALYZERS;
        }
        else {
            this.analyzers = analyzers;
        }
    }

    /**
     * Lazy and run at most once: a non-null output shows that the context already exists.
     * scriptDir must therefore be set before the first init, whether that call comes from here,
     * analysisRequired, run or getLogger; a later setScriptDir has no effect on the template
     * context.
     */
    private void init() {
        if (output != null) {
            return;
        }
        // The log file name is always read from the logFile parameter here (default
        // dbda_problem.log), replacing any value stored earlier by setLogFileName.
        logFileName = parms.getValue("logFile", "dbda_problem.log");
        dummyContext = new ImageContext(parms, scriptDir, logFileName);
        output = dummyContext.allocateReport();
    }

    public void addProgressMonitor(IProgress mon) {
        // A second registration throws instead of silently replacing the first monitor.
        if (progressMonitor != null) {
            throw new RuntimeException("Monitor already registered");
        }
        progressMonitor = mon;
    }

    public void setScriptDir(String dir) {
        scriptDir = dir;
    }

    @Override
    public ClassLoader getClassLoader() {
        return loader;
    }

    public void setClassLoader(ClassLoader loader) {
        this.loader = loader;
    }

    /**
     * Test whether an analysis is required
     * @return false if no analysis is required (for example, if -list is specified)
     */
    public boolean analysisRequired() {
        // Rewrites this.analyzers, so calling this more than once repeats the header insertion and
        // the appends.
        init();
        boolean getHelp = checkHelp();
        boolean ret = !getHelp;

        if (parms.parameterExists("head")) {
            // The array grows by one slot, then every entry moves one slot right from the end and
            // slot 0 gets the Header analyzer, e.g. [a, b, ""] becomes [Header, a, b].
            this.analyzers = (String[]) SimpleVector.addObjectOrExtend(this.analyzers, "");
            for (int i=this.analyzers.length-1; i>0; i--) {
                this.analyzers[i] = this.analyzers[i-1];
            }
            this.analyzers[0] = "com.ibm.dtfj.analyzer.jvm.Header";
        }
        if (parms.parameterExists("tail")) {
            this.analyzers = (String[]) SimpleVector.addObjectOrExtend(this.analyzers, "com.ibm.dtfj.analyzer.jvm.Trailer");
        }

        if (parms.parameterExists("list")) {
            this.analyzers = (String[])SimpleVector.concatenate(this.analyzers, LIST_ANALYZERS);
        }
        if (this.fname != null) {
            // A "-list" dump name replaces the whole list and forces false, so main calls
            // listAnalyzers instead of run.
            if (this.fname.equals("-list")) {
                this.analyzers = LIST_ANALYZERS;
                ret = false;
            }
        }
        // Now check that all the analyzer scripts exist
        for (int i=0; i<this.analyzers.length; i++) {
            // Every entry is loaded as a template even when help was requested, so missing
            // analyzers are reported in both modes.
            if (this.analyzers[i].equalsIgnoreCase("analyze")) {
                // "analyze" keyword followed by script
                i++;
                // "analyze" as the last entry has no script to check; this returns at once with a
                // severe level so that hasSevereErrors is true.
                if (i >= this.analyzers.length) {
                    output.printLiteral("No analyzer supplied after analyze command");
                    ret = false;
                    maxLoggedLevel = Level.SEVERE;
                    return ret;
                }
            }
            IAnalyzerBase a = dummyContext.loadAnalyzerTemplate(this.analyzers[i]);
            // A missing analyzer does not stop the loop, so every missing name is printed before
            // false is returned.
            if (a == null) {
                output.printField("Missing analyzer", this.analyzers[i]);
                ret = false;
                maxLoggedLevel = Level.SEVERE;
            }
            else {
                if (getHelp) {
                    output.printField("Help for analyzer", this.analyzers[i]);
                    String help = a.getLongDescription();
                    if (help != null) {
                        // Splits on single CR or LF characters, so "a\r\nb" yields "a", "" and
                        // "b", giving a blank line for each CRLF.
                        String[] lines = help.split("[\n\r]");
                        for (int j=0; j<lines.length; j++) {
                            output.printLiteral(lines[j]);
                        }
                    }
                    output.printLiteral("");
                }
            }
        }
        return ret;
    }

    /**
     * True for the -help option or a "-help" dump name; the option summary is printed into output
     * as a side effect.
     */
    private boolean checkHelp() {
        boolean getHelp = parms.parameterExists("help");
        if (this.fname != null) {
            getHelp |= this.fname.equals("-help");
        }
        if (getHelp) {
            output.printLiteral("Runtime parameters are <Dump Name> (-option(:value))* (analyzer)*");
            output.printLiteral("Current options are ...");
            output.printLiteral("-help   - provide this help");
            output.printLiteral("-head   - generate standard header on analysis");
            output.printLiteral("-tail   - generate standard trailer on analysis");
            output.printLiteral("-debugLevel:<level>     - specify a level of debugging information to produce when running");
            output.printLiteral("-scriptDir:<directory>  - specify a directory in which to look for analysis scripts.  The default is the current directory.");
            output.printLiteral("-format:<formatter>     - specify a post-processor to format the raw output produced by the analysis modules (html,xml,raw)");
            output.printLiteral("-f:<filename>           - specify an output file (default System.out)");
            output.printLiteral("-progress               - monitor the progress of the analysis");
            output.printLiteral("-progressFile:<name>    - monitor the progress of the analysis to an external file");
            output.printLiteral("-runtimeID:<id>         - execute analyzers on the specified runtime within the image, or * to iterate over all runtimes");
            output.printLiteral("-list                   - list the available standard analyzers");
            output.printLiteral("");
            output.printLiteral("If no analyzer is specified then the default analyzer is used.");
            output.printField("Default analyzer", DEFAULT_ANALYZERS[0]);
            output.printLiteral("");
        }
        return getHelp;
    }

    /**
     * Directory names go to runAnalysis and anything else is treated as one extracted dump;
     * nothing is analyzed when help was requested.
     */
    public void run() {
        File f = new File(this.fname);
        // Redirection covers the whole analysis, so text written to System.out can later appear in
        // the report's System.out section.
        StreamRedirector.redirectOut();
        init();
        if (!this.checkHelp()) {
            if (f.isDirectory()) {
                this.runAnalysis(f);
            }
            else {
                this.analyzeExtractedFile(f.getAbsolutePath());
            }
        }
        StreamRedirector.undoRedirectOut();
    }

    /**
     * Unlike run, a directory is rejected with a message instead of being scanned.
     */
    public void analyzeFile() {
        File f = new File(this.fname);
        if (f.isDirectory()) {
            output.printLiteral("Please give a file not a directory name");
        }
        else {
            // An empty name is passed on as is instead of being made absolute.
            if (this.fname.equals("")) {
                this.analyzeExtractedFile(this.fname);
            }
            else {
                this.analyzeExtractedFile(f.getAbsolutePath());
            }
        }
    }

    /**
     * Exact match on absolute paths, which is how runAnalysis finds the extracted zip beside a raw
     * dump in the same listing.
     */
    private boolean searchFor(String name, File[] cont) {
        for (int i=0; i<cont.length; i++) {
            if (cont[i].getAbsolutePath().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only names ending in .dmp or .dmp.zip are handled; other files are ignored.
     */
    private void runAnalysis(File f) {
        init();
        File[] cont = f.listFiles();
        // listFiles returns null when the directory cannot be read, which ends this branch
        // quietly.
        if (cont == null) {
            return;
        }
        for (int i=0; i<cont.length; i++) {
            if (cont[i].isDirectory()) {
                if (this.recurse) {
                    this.runAnalysis(cont[i]);
                }
            }
            else {
                // A raw dump with no sibling zip only gets a message. When the zip exists, it is
                // analyzed on its own turn in the loop, so each dump is analyzed once, e.g.
                // core.dmp with core.dmp.zip beside it.
                if (cont[i].getName().endsWith(".dmp")) {
                    String zipName = cont[i].getAbsolutePath() + ".zip";
                    if (! this.searchFor(zipName, cont)) {
                        System.out.println(getString("Need to run jextract on file: ") + cont[i].getAbsolutePath());
                    }
                }
                else if (cont[i].getName().endsWith(".dmp.zip")) {
                    this.analyzeExtractedFile(cont[i].getAbsolutePath());
                }
            }
        }
        System.out.println(getString("Completed: ") + f.getAbsolutePath());
    }

    /**
     * Each dump gets its own ImageContext copied from the template, so per-dump state stays
     * separate while reports still go to the shared output.
     */
    private void analyzeExtractedFile(String zipName) {
        ProgressFile mon = null;
        init();
        ImageContext a = new ImageContext(dummyContext);
        if (this.parms.parameterExists("progress")) {
            // Progress goes to this object's notify methods, which forward to the registered
            // monitor or print to System.out.
            a.subscribeToProgress(this, 100);
        }
        if (this.parms.parameterExists("progressFile")) {
            mon = new ProgressFile(this.parms.getValue("progressFile", ""), zipName);
            mon.setLogger(a.getLogger());
            a.subscribeToProgress(mon, 100);
        }
        if (this.parms.parameterExists("factory")) {
            a.setImageFactoryName(this.parms.getValue("factory", ""));
        }
        output.printReport(a.processDump(zipName));
        // Any message from dump processing stops the analysis: messages and the highest level are
        // merged into this logger and progress is unsubscribed before returning.
        if (a.getMessages().length > 0) {
            a.getLogger().log(Level.WARNING, "Stopping due to errors in image creation");
            a.copyInto(this);
            Level newLevel = a.getMaxLoggedLevel();
            // Levels are compared by intValue, and the field starts at Level.ALL, so the first
            // merged level always raises it.
            if (newLevel.intValue() > maxLoggedLevel.intValue()) {
                maxLoggedLevel = newLevel;
            } 
            endProgress(a, mon);
            return;
        }
        Image imageA = a.getCurrentImage();
        Image imageB = null;
        String dump2 = this.parms.getValue("refDump", "");
        // The refDump parameter names a second dump loaded into a context derived from the first
        // one, for analyzers that compare two images.
        if (dump2 != null) {
            if (dump2.length() > 0) {
                ImageContext b = new ImageContext(a);
                if (this.parms.parameterExists("progress")) {
                    b.subscribeToProgress(this, 100);
                }
                if (this.parms.parameterExists("refDumpFactory")) {
                    b.setImageFactoryName(this.parms.getValue("refDumpFactory", ""));
                }
                output.printReport(b.processDump(dump2));
                if (b.getMessages().length > 0) {
                    // The primary image is already open at this point, so it is closed before
                    // returning on a reference-dump failure.
                    if (imageA != null) {
                        imageA.close();
                    }
                    b.getLogger().log(Level.WARNING, "Stopping due to errors in reference image creation");
                    b.copyInto(this);
                    Level refLevel = b.getMaxLoggedLevel();
                    if (refLevel.intValue() > maxLoggedLevel.intValue()) {
                        maxLoggedLevel = refLevel;
                    }
                    endProgress(a, mon);
                    return;
                }
                // The reference context is attached only after it has loaded cleanly.
                a.setSecondary(b);
                imageB = b.getCurrentImage();
            }
        }

        int i = 0;
        if (this.getClassLoader() != null) {
            // The loader is set after image creation and before any analyzer runs.
            a.setClassLoader(this.getClassLoader());
        }
        for (;i<this.analyzers.length; i++) {
            // Null entries are skipped.
            if (this.analyzers[i] != null) {
                // The keyword consumes the next entry as a script for doAnalysis, whose result
                // lines are printed with a two-space indent, or "Produced no results" when it
                // returns null.
                if (this.analyzers[i].equalsIgnoreCase("analyze")) {
                    // "analyze" keyword followed by script
                    i++;
                    String[] ret = a.doAnalysis(this.analyzers[i]);
                    output.printField("Analyzer", this.analyzers[i]);
                    if (ret == null) {
                        output.printLiteral("Produced no results");
                    }
                    else {
                        for (int j=0; j<ret.length; j++) {
                            output.printLiteral("  " + ret[j]);    
                        }
                    }
                }
                else {
                    // Analyzer entry
                    IAnalysisReport report = null;
                    report = a.runAnalyzer(this.analyzers[i]);
                    output.printReport(report);
                }
            }
        }
        // Messages are merged before the images are closed, and the highest level is merged after.
        a.copyInto(this);
        if (imageA != null) {
            imageA.close();
        }
        if (imageB != null) {
            imageB.close();
        }
        Level newLevel = a.getMaxLoggedLevel();
        if (newLevel.intValue() > maxLoggedLevel.intValue()) {
            maxLoggedLevel = newLevel;
        } 
        endProgress(a, mon);
    }

    /** Stops the progress reports of a to this instance and to the progress file, if any, and ends that file. */
    private void endProgress(ImageContext a, ProgressFile mon) {
        a.unsubscribeFromProgress(this);
        if (mon != null) {
            a.unsubscribeFromProgress(mon);
            mon.end();
        }
    }

    /**
     * Runs only the first entry, which after a "-list" dump name is the help.sml analyzer, in a
     * context with an empty name and without loading any dump.
     */
    private void listAnalyzers() {
        init();
        ImageContext a = new ImageContext(dummyContext);
        a.setClassLoader(this.getClassLoader());
        AnalyzerContext ctx = new AnalyzerContext("", a);
        IAnalysisReport report = null;
        report = ctx.produceReport(this.analyzers[0]);
        output.printReport(report);
        Level newLevel = a.getMaxLoggedLevel();
        if (newLevel.intValue() > maxLoggedLevel.intValue()) {
            maxLoggedLevel = newLevel;
        } 
    }

    /**
     * Prints every logged message, one per line.
     */
    public void printErrors() {
        String[] v = getMessages();

        for (int i=0; i<v.length; i++) {
            System.out.println(v[i]);
        }
    }

    public String generateHTMLErrors() {
        StringBuffer buf = new StringBuffer();
        String[] v = getMessages();
        // With no messages only the heading text is returned; otherwise each message is followed
        // by a line break tag.
        if (v.length == 0) {
            buf.append("Error summary");
        } else {
            for (int i=0; i<v.length; i++) {
                buf.append((v[i] + "<br>"));
            }
        }
        return buf.toString();
    }

    public IAnalysisReport produceObservationReport() {

        // Only messages whose levels fall in the observation range are shown here;
        // produceErrorReport lists getMessages() without a range.
        String[] v = getMessages(LEVEL_DBDA_OBSERVATION_LOW, LEVEL_DBDA_OBSERVATION_HIGH);
        IAnalysisReport errors;
        if (v.length == 0) {
            errors = dummyContext.allocateReport();
            errors.printLiteral("No observations");
        } else {
            errors = dummyContext.allocateReport("", "");

            for (int i=0; i<v.length; i++) {
                errors.printLiteral(v[i]);
            }
        }
        return errors;
    }

    private IAnalysisReport produceErrorReport() {
        // Messages come first, then a nested report of statistics from printReportStatistics.
        IAnalysisReport errors = dummyContext.allocateReport("", "");
        String[] temp = getMessages();

        for (int i=0; i<temp.length; i++) {
            errors.printLiteral(temp[i]);
        }

        IAnalysisReport trerrors = dummyContext.allocateReport();
        // "No errors" appears only when printReportStatistics returns false and there are no
        // messages.
        if (!this.printReportStatistics(trerrors) && (temp.length == 0)) {
            trerrors.printLiteral("No errors");
        }

        errors.printReport(trerrors);
        return errors;
    }

    public void setLogFileName(String logFileName) {
        this.logFileName = logFileName;
    }

    public String produceReport() {
        // The bytes are decoded with the platform default charset.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        produceReport(out);
        return out.toString();
    }

    private void copyStreamToReport(InputStream istr, IAnalysisReport rep) {
        // Reads with the platform default charset; an IOException ends the copy and is recorded in
        // the report as an Exception field.
        BufferedReader rdr = new BufferedReader(new InputStreamReader(istr));
        String line;

        try {
            while((line = rdr.readLine()) != null) {
                rep.printLiteral(line);
            }
        } catch (IOException e) {
            rep.printField("Exception", e.toString());
        }
    }

    /**
     * Uses dummyContext without calling init, so analysisRequired, run or getLogger must have run
     * first. Sections follow a fixed order, and the console sections appear only when
     * StreamRedirector captured text.
     */
    public void produceReport(OutputStream out) {
        IAnalysisReport top = dummyContext.allocateReport();
        top.printReport("Observations", produceObservationReport(), "TAG_MAJORHEADING");
        top.printReport("Analysis results", output, "TAG_MAJORHEADING");
        top.printReport("Errors", produceErrorReport(), "TAG_MAJORHEADING");
        if (StreamRedirector.getOutputLength() > 0) {
            IAnalysisReport orep = dummyContext.allocateReport();
            copyStreamToReport(StreamRedirector.getOutputAsStream(), orep);
            top.printReport("System.out", orep, "TAG_MAJORHEADING");
        }
        if (StreamRedirector.getErrorsLength() > 0) {
            IAnalysisReport orep = dummyContext.allocateReport();
            copyStreamToReport(StreamRedirector.getErrorsAsStream(), orep);
            top.printReport("System.err", orep, "TAG_MAJORHEADING");
        }
        dummyContext.formatReport(top, out);
    }



    /**
     * Correct a file name such that it does exist where possible
     * @param fname File name as entered by user
     * @return Corrected file name (no promises)
     */
    private static String correctFileName(String fname) {
        // Only when the name as given does not exist is a trimmed copy tried, e.g. " core.dmp "
        // becomes "core.dmp" if that file exists; otherwise the input comes back unchanged.
        File f = new File(fname);
        if (!f.exists()) {
            String trimmed = fname.trim();
            f = new File(trimmed);
            if (f.exists()) {
                return trimmed;
            }
        }
        return fname;
    }


    /**
     * Method to validate file
     * @param fname is the name of the file to check
     * @return -1 if fname is a directory, -2 if the file does not exist, 0 otherwise
     */
    public static int validateFile(String fname) {
        if (fname != null) {
            // Any name ending in "-help", and exactly "-list", count as valid because they are
            // commands, not files.
            if (fname.endsWith("-help") || fname.equals("-list")) {
                return 0;
            }
        }
        File f = new File(correctFileName(fname));
        if (f.isDirectory()) {
            return -1;
        }
        if (!f.exists()) {
            return -2;
        }
        return 0;
    }

    /**
     * Estimate the time it will take to analyze the file
     * @param fname name of the dump file
     * @return estimated analysis time in milliseconds
     */
    public static long estimateAnalysisMillisecs(String fname) {
        File f = new File(correctFileName(fname));
        // Integer division by the bytes-per-millisecond rate, e.g. a 5,000,000-byte dump gives
        // 5000 ms; files under 1000 bytes, or missing ones, give 0.
        long ret = f.length() / DUMP_READING_RATE;
        return ret;
    }

    /**
     * Highest level seen so far; it starts at Level.ALL, the lowest level, and is only ever
     * raised.
     */
    private Level maxLoggedLevel = Level.ALL;

    private boolean hasSevereErrors() {
        // Severe means at least Level.SEVERE; main uses this to choose the exit code.
        if (this.maxLoggedLevel.intValue() >= Level.SEVERE.intValue()) {
            return true;
        }
        return false;
    }


    /**
     * Method to perform analysis of a file and return *all* output (including *all* messages)
     * @param fname name of the dump file
     * @param opts runtime options
     * @param scriptDir directory in which to look for analysis scripts
     * @return the formatted report
     */
    
    public static String analyze(String fname, String opts, String scriptDir){
        String ret = null;
        Logger log = null;
        DumpAnalyzer a = null;
        RuntimeParameters parms;
        try {
            fname = DumpAnalyzer.correctFileName(fname);
            // Both console streams are captured for the whole call and restored on each path out,
            // so their text can become report sections.
            StreamRedirector.redirectOut();
            StreamRedirector.redirectErr();
            // HTML-ISA formatting is placed ahead of the caller's options, and the script
            // directory is added as libDir.
            parms = new RuntimeParameters("-format:html-isa " + opts);
            parms.addParameter("-libDir:" + scriptDir);
            String logFile = parms.getValue("logFile", null);
            // Without a logFile option the log goes under a fixed relative workspace directory,
            // which is created if it does not exist.
            if (logFile == null) {
                String logDir = "./workspace/logs/com.ibm.java.diagnostics.dbda.isa/";
                File f = new File(logDir);
                if (!f.exists()) {
                    f.mkdirs();
                }
                logFile = logDir + "dbda_problem.log";
                parms.addParameter("-logFile:" + logFile);
            }
            a = new DumpAnalyzer(fname, parms);
            // A scriptDir option takes the place of the scriptDir argument.
            String overrideScriptDir = parms.getValue("scriptDir", null);
            if (overrideScriptDir != null) {
                scriptDir = overrideScriptDir;
            }
            a.setScriptDir(scriptDir);
            log = a.getLogger();
        }
        catch (Throwable t) {
            if (log != null) {
                log.log(Level.SEVERE, "Initialization failed", t);
            }
            StreamRedirector.undoRedirectOut();
            StreamRedirector.undoRedirectErr();
            return "Initialization failed with exception : " + t + " see log for details"; 
        }
        PrintStream s = null;
        try {
            String outputFile = parms.getValue("f", null);

            // An output file that cannot be opened is logged and recorded as a minor tool message;
            // the report is still returned as a string.
            if (outputFile != null) {
                try {
                    FileOutputStream fos = new FileOutputStream(outputFile);
                    s = new PrintStream(fos);
                }
                catch (IOException e) {
                    log.log(Level.WARNING,"Cannot open output file {0}", outputFile);
                    log.log(Level.WARNING, "Exception is", e);
                    a.logMessage(LEVEL_DBDA_TOOL_MINOR,"Cannot open output file", e, null);
                }
            }

            if (a.analysisRequired()) {
                a.analyzeFile();
            }
            else {
                // analysisRequired returned false, for example for help or a failed check; only
                // the "-list" name leads to a listing, while help text is already in the report.
                if (fname != null) {
                    if (fname.equals("-list")) {
                        a.listAnalyzers();
                    }
                }
            }
            ret = a.produceReport();
            if (s != null) {
                s.println(ret);
                s.close();
            }

        }
        catch (Throwable e) {
            log.log(Level.SEVERE, "Analysis failed", e);
            if (s != null) {
                s.close();
            }
            // A second failure while building the error report falls back to a plain message
            // string.
            try {
            a.logMessage(DumpAnalyzer.LEVEL_DBDA_TOOL_MAJOR, "Dump analysis failed with exception", e, null);
            ret = a.produceReport();
            } catch (Throwable t) {
                ret = "Dump analysis failed with exception : " + e + " see log for details";
            }
        }
        StreamRedirector.undoRedirectOut();
        StreamRedirector.undoRedirectErr();
        return ret;
    }

    
    /**
     * The main interface to the dump analyzer
     * 
     * @param args dump file name followed by runtime parameters
     */
    public static void main(String[] args)
    {

        // Force the use of UTF-8 for standard output and standard error, so that any non-ASCII
        // data can be properly represented.
        try {
            // Both standard streams share one UTF-8 stream so that non-ASCII text in the output
            // can be shown.
            PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), false, "UTF8");
            System.setOut(out);
            System.setErr(out);
        } catch (UnsupportedEncodingException e) {
            System.out.println("ERROR: Output does not support UTF8");
        }

        // Without arguments the current directory is analyzed, using the directory scan in run.
        String fname = ".";
        if (args.length > 0) {
            fname = args[0];
        }

        // All the runtime parameters begin from the second argument
        // as the first parameter is the file name
        RuntimeParameters parms = new RuntimeParameters(args, 1);

        // The defaultScriptDir system property is used only when the scriptDir option is absent.
        String scriptDir = parms.getValue("scriptDir", null);
        if (scriptDir == null) {
            scriptDir = System.getProperty("com.ibm.dtfj.analyzer.DumpAnalyzer.defaultScriptDir");
        }

        // Looks up the option's index, not its value, so giving the option in any form disables
        // the exit on severe errors.
        if (parms.getParameterIndex("noTerminateVMOnSevereError") != -1) {
            setTerminateVMOnSevereError(false);
        }

        DumpAnalyzer d = new DumpAnalyzer(fname, parms);
        System.out.println(new MessageFormat(
                d.getString("{0} starting analysis of {1}")).format(new Object [] { Version.PRODUCT_ID, fname }));
        if (scriptDir != null) {
            System.out.println(d.getString("Looking for scripts in directory: ") + scriptDir);
            d.setScriptDir(scriptDir);
        }

        String logFile = parms.getValue("logFile", null);
        if (logFile != null) {
            d.setLogFileName(logFile);
        }

        // Help and a failed analyzer check both skip the run; the report is still written below.
        if (d.analysisRequired()) {
            d.run();
        } else if (fname.equals("-list")) {
            d.listAnalyzers();
        }

        String outputFile = parms.getValue("f", null);
        if (outputFile != null) {
            try {
                FileOutputStream fos = new FileOutputStream(outputFile);
                PrintStream s = new PrintStream(fos);
                d.produceReport(s);
            }
            catch (FileNotFoundException e) {
                System.err.println(d.getString("Cannot open output file: ") + outputFile);
                e.printStackTrace();
                // Exit code -2 means the output file could not be opened, and no report is written
                // in that case.
                System.exit(-2);
            }
        } else {
            d.produceReport(System.out);
        }

        // Terminate the VM if we hit any severe errors but also tell the user we are doing so
        if (d.hasSevereErrors()) {
            // Exit code -10 is used only when terminating is enabled and a severe level was
            // logged; otherwise main returns normally after the warning.
            if (TERMINATE_VM) {
                System.err.println(d.getString("Severe errors encountered during run; setting rc=-10"));
                System.exit(-10);
            } else {
                System.err.println(d.getString("Severe errors encountered during run"));
            }
        }
    }

    /**
     * Method to set whether or not the VM should be terminated if a severe error is
     * hit.  Default is to terminate.
     */
    public static void setTerminateVMOnSevereError(boolean terminateVM) {
        // Static, so the setting applies to every instance in the VM.
        TERMINATE_VM = terminateVM;
    }

    @Override
    public void notifyInitialization(String name, int progress, int target) {
        // Each notify method forwards to the registered monitor if there is one, otherwise it
        // prints a localized line to System.out.
        if (progressMonitor != null) {
            progressMonitor.notifyInitialization(name, progress, target);
        }
        else {
            System.out.println(getString("Initializing ") + name + " " + progress + " " + target);
        }
    }
    @Override
    public void notifyAnalysisStarting(IAnalyzerBase analyzer, IAnalyzerContext context, String type) {
        if (progressMonitor != null) {
            progressMonitor.notifyAnalysisStarting(analyzer, context, type);
        }
        else {
            System.out.println(getString("Starting ") + analyzer.getName() + " " + type);
        }
    }
    @Override
    public void notifyAnalysisComplete(IAnalyzerBase analyzer, IAnalyzerContext context, String type) {
        if (progressMonitor != null) {
            progressMonitor.notifyAnalysisComplete(analyzer, context, type);
        }
        else {
            System.out.println(getString("Ending ") + analyzer.getName() + " " + type);
        }
    }
    @Override
    public void notifyAnalysisPhase(IAnalyzerBase analyzer, IAnalyzerContext context, int phase, int target) {
        if (progressMonitor != null) {
            progressMonitor.notifyAnalysisPhase(analyzer, context, phase, target);
        }
        else {
            System.out.println(new MessageFormat(
                    getString("  {0} phase {1} of {2}")).format(new Object [] {
                        analyzer.getName(), 
                        new Integer(phase),
                        new Integer(target) }));
        }
    }
    @Override
    public boolean notifyAnalysisProgress(IAnalyzerBase analyzer, IAnalyzerContext context, int progress, int target) {
        if (progressMonitor != null) {
            progressMonitor.notifyAnalysisProgress(analyzer, context, progress, target);
        }
        else {
            System.out.println(new MessageFormat(
                    getString("  {0} progress {1} of {2}")).format( new Object [] { 
                        analyzer.getName(), 
                        new Integer(progress), 
                        new Integer(target) }));
        }
        // Always returns false, whatever the monitor or printing path did.
        return false;
    }

    @Override
    public Logger getLogger() {
        // init runs first so that the template context and its logger exist even before
        // analysisRequired has been called.
        this.init();
        return dummyContext.getLogger();
    }

}
