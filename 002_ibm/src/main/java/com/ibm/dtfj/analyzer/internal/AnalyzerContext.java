/*
 * Runs named analyzers for one runtime inside a parent image context, and hands image, logging,
 * report and progress services on to that parent. Each analyzer is found by loadAnalyzerTemplate,
 * bound to this context and registered as an AnalyzerInvocation, so later calls can reuse it and
 * doAnalysis can return stored results. The entry points doAnalysis, analyzeResponse, both
 * produceReport methods and listRules share one pattern. Each saves the analyzer field, swaps in
 * the target and calls it, sending any Throwable to handleFailure, then restores the saved
 * analyzer in finally. The timing totals and the invocation list feed generateStatistics.
 */
package com.ibm.dtfj.analyzer.internal;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyze;
import com.ibm.dtfj.analyzer.ext.IAnalyzerBase;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.ext.IReport;
import com.ibm.dtfj.analyzer.ext.IWrapper;
import com.ibm.dtfj.analyzer.internal.interfaces.IAnalyzerFactory;
import com.ibm.dtfj.analyzer.util.AnalyzerContextAttributes;
import com.ibm.dtfj.analyzer.util.RuntimeParameters;
import com.ibm.dtfj.analyzer.util.ScriptHelper;
import com.ibm.dtfj.image.Image;
import com.ibm.dtfj.image.ImageAddressSpace;
import com.ibm.dtfj.image.ImageFactory;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.runtime.ManagedRuntime;

import java.io.File;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AnalyzerContext extends MessageLogger implements IAnalyzerContext {

  /**
   * Bit flags for logLevel, tested with a bitwise AND; they control printing to standard output,
   * while FINEST logger messages are written whatever the level.
   */
  public static final int LOG_IMAGE = 1;
  public static final int LOG_PROGRESS = 2;
  public static final int LOG_ANALYZERS = 4;
  public static final int LOG_RESPONSE = 8;
  
  public static final int LOG_NONE = 0;
  /**
   * Neither bit that doAnalysis tests (4 and 8) is set at this level, so doAnalysis prints nothing
   * to standard output.
   */
  public static final int LOG_NORMAL = LOG_IMAGE;
  /**
   * All four flags combined: 1 | 2 | 4 | 8 = 15.
   */
  public static final int LOG_FULL = 15;
  public static final String FIRST_CONTEXT = "First Context";
  public static final String LAST_CONTEXT = "Last Context";

  // property name used to find the analyzer factory
  private static  String analyzerFactoryProperty = "com.ibm.analyzer.AnalyzerFactory";
  /**
   * Factory class used when the system property above is not set; setProperties reads it once per
   * context.
   */
  private static  String analyzerFactoryDefault = "com.ibm.dtfj.analyzer.internal.PolymorphicFactory";
  /**
   * Image-level context that supplies the class loader, logger, scripts directory, reports and
   * notifications; the constructor already depends on it.
   */
  protected ImageContext parent;
  protected String name;
  private String analyzerFactoryName;
  private int logLevel;
  private Class analyzerFactoryClass;
  /**
   * Created on first need by initializeAnalyzerFactory unless setAnalyzerFactory supplied one
   * before that.
   */
  private IAnalyzerFactory analyzerFactory;

  private ImageAddressSpace addressSpace;
  private ImageProcess process;
  private ManagedRuntime managedRuntime;

  /**
   * Analyzer currently driven by this context; each entry point saves and restores it so a nested
   * call made from inside an analyzer leaves it unchanged, and allocateReport and handleFailure
   * read it.
   */
  private IAnalyzerBase analyzer;
  /**
   * Non-null only while handleFailure runs, and then it holds the context name.
   */
  private String failingAnalyzerName;
  private int analyzersCompleted;
  /**
   * Cumulative wall-clock milliseconds spent in doAnalysis calls; reporterTime below sums
   * analyzeResponse and produceReport calls.
   */
  private long analyzerTime;
  private long reporterTime;
  private AnalyzerContextAttributes analyzerContextAttributes;
  /**
   * Invocations in load order for generateStatistics; entries go here whatever their caching
   * priority.
   */
  private Vector analyzerList;
  
  /**
   * Maps AnalyzersKey to AnalyzerInvocation; only analyzers with caching priority 5 or more are
   * stored.
   */
  private Hashtable analyzers = new Hashtable();

  // cache key for analyzer invocations, made of analyzer name and optional parent
  private class AnalyzersKey {
    String name;
    Object parent;
    
    AnalyzersKey(String name, Object parent) {
      this.name = name;
      this.parent = parent;
    }
    
    private String getName() {
      return name;
    }
    
    private Object getParent() {
      return parent;
    }
    
    /**
     * XORs in the parent's hash so keys with the same name and different parents usually differ;
     * equal keys still hash equally because equals requires both fields to match.
     */
    public int hashCode() {
      if (parent != null) {
        return name.hashCode() ^  parent.hashCode();
      }
      return name.hashCode();
    }
    
    public boolean equals(Object obj) {
      if (obj instanceof AnalyzersKey) {
        AnalyzersKey other = (AnalyzersKey) obj;
        if (parent != null) {
          // Identity is checked before equals, so a parent that does not override equals still
          // matches itself.
          return (parent == other.getParent() || parent.equals(other.getParent())) && 
            name.equals(other.getName());
        } else {
          // A parentless key matches only another parentless key, so a name-only lookup never
          // finds an analyzer registered under a parent.
          return (other.getParent() == null && name.equals(other.getName()));
        }
      }

      return false;
    }
  }
  
  public AnalyzerContext(String contextName, ImageContext parentContext) {
    this(contextName, parentContext, LOG_NORMAL);
  }
  
  /**
   * The delegated constructor passes null address space, process and runtime, so those getters
   * throw; the requested log level replaces the LOG_NORMAL it set.
   */
  public AnalyzerContext(String contextName, ImageContext parentContext, int logLevel) {
    this(contextName, parentContext, null, null, null);
    this.logLevel = logLevel;
 }
  
  public AnalyzerContext(String contextName, ImageContext parentContext, ImageAddressSpace space, ImageProcess proc, ManagedRuntime runtime) {
    name = contextName;
    parent = parentContext;
    addressSpace = space;
    process = proc;
    managedRuntime = runtime;
    logLevel = LOG_NORMAL;

    // Must run before any analyzer loads, because initializeAnalyzerFactory reads the factory name
    // set here.
    setProperties();

    analyzerContextAttributes = new AnalyzerContextAttributes();
    // Takes the parent's image factory and logger, so parent has to be assigned first.
    analyzerContextAttributes.initializeBasicContextAttributes(getCurrentImageFactory(),
                                                                managedRuntime,
                                                                getLogger());
    analyzerList = new Vector();
   }

  public void setLogLevel(int level) {
    logLevel = level;
  }

  public void setAnalyzerFactory(IAnalyzerFactory factory){
    analyzerFactory = factory;
  }

   /**
    * Returns the runtime's class loader.
    */
  public ClassLoader getClassLoader() {
    return parent.getClassLoader();
  }


  /**
   * Returns the version string.
  */

  public String getVersion() {
      return parent.getVersion();
  }

    /**
     * Return the ImageFactory
     */

  public ImageFactory getCurrentImageFactory() {
      return parent.getCurrentImageFactory();
  }

 /**
  * Return the top level Image
  */
 public Image getCurrentImage() {
     return parent.getCurrentImage();
 }

  /**
    * Returns the dump name
    */

  public String getCurrentDumpName() {
      return parent.getCurrentDumpName();
  }

  /**
    * Returns the current address space
    */

  public ImageAddressSpace getCurrentAddressSpace(){
      if (addressSpace == null)  {
          throw new RuntimeException("No address space");
      }
    return addressSpace;
  }

  /**
   * Throws the same message both when there is no runtime and when the runtime is not a
   * JavaRuntime.
   */
  public JavaRuntime getCurrentJavaRuntime(){
    if (managedRuntime == null) {
        throw new RuntimeException("No java runtime");
    }

    if (!(managedRuntime instanceof JavaRuntime)) {
        throw new RuntimeException("No java runtime");
    }
    
    return (JavaRuntime) managedRuntime;
  }

  public ImageProcess getCurrentProcess(){
      if (process == null) {
          throw new RuntimeException("No process");
      }
 
      return process;
  }

  public ManagedRuntime getCurrentRuntime(){
      if (managedRuntime == null) {
          throw new RuntimeException("No managed runtime");
      }
 
      return managedRuntime;
  }

  /**
   * Returns the analyzer's result array, or a stored result from an earlier run of the same cached
   * invocation. It returns null when the analyzer cannot be loaded, does not implement IAnalyze,
   * or throws.
   */
  public String[] doAnalysis(String analyzerName) {
    String[] ret = null;

    if ((logLevel & LOG_ANALYZERS) != 0) {
      System.out.println("Run analyzer " + analyzerName);
    }
    getLogger().log(Level.FINEST, "Run analyzer {0}", analyzerName);
    AnalyzerInvocation invocation = getInvokedAnalyzer(analyzerName);

    // A stored result short-circuits the run even if it is null, because valuesSet tells that
    // apart from never run.
    if ((invocation != null) && invocation.valuesSet()) {
      // analyzer already run
      return invocation.getValues();
    }

    IAnalyzerBase previousAnalyzer = analyzer;
    // Loading registers a new invocation when the analyzer is cacheable, which is why the lookup
    // is repeated below.
    analyzer = loadAnalyzer(analyzerName);
    if (analyzer == null) {
      addError("analyzer is missing {0}", analyzerName);
      analyzer = previousAnalyzer;
    } else if (!(analyzer instanceof IAnalyze)) {
      addError("analyzer does not implement IAnalyze {0}", analyzerName);
      analyzer = previousAnalyzer;
    } else {
      if (invocation == null) {
        // If loadAnalyzer routed an IWrapper through the runtime-parented overload, it is
        // registered under that parent. This name-only lookup then returns null, so the result is
        // not stored.
        invocation = getInvokedAnalyzer(analyzerName);
      }

      try {
        // The parent receives the completion notice only when the analyzer returns normally; on a
        // throw it gets the start notice alone.
        parent.notifyAnalysisStarting(analyzer, this, "analyze");

        if ((logLevel & LOG_ANALYZERS) != 0) {
          System.out.println(analyzer.getShortDescription());
        }

        long start = System.currentTimeMillis();
        ret = ((IAnalyze)analyzer).doAnalysis();
        long deltaTime = System.currentTimeMillis() - start;

        if (invocation != null) {
          invocation.setValues(ret);
        }

        analyzerTime += deltaTime;
        // Counted only for runs that return without throwing.
        analyzersCompleted++;

        if (((logLevel & LOG_RESPONSE) != 0) && (ret != null)) {
          for (int i = 0; i < ret.length; i++) {
              System.out.println("  " + ret[i]);
            }
        }

        // Runs the analyzer's own check against the default rule purely for console output. Any
        // state other than OK, TRUE or FALSE builds a report and is also recorded as an error.
        if (((logLevel & LOG_RESPONSE) != 0) && (analyzer instanceof IAnalyze)) {
          int state = ((IAnalyze)analyzer).analyzeResponse(ret, "default");
          System.out.print("Result - ");
          if (state == IAnalyze.STATE_OK) {
            System.out.println(" no problems");
          } else if (state == IAnalyze.STATE_TRUE) {
            System.out.println(" found condition true");
          } else if (state == IAnalyze.STATE_FALSE) {
            System.out.println(" found condition false");
          } else {
            IAnalysisReport error = ((IAnalyze) analyzer).produceReport(ret, "default", state);
            if (state == IAnalyze.STATE_ERROR) {
              System.out.print(" detected error ");
            } else {
              System.out.print(" detected FATAL error ");
            }
            System.out.println(error);
            addError("analyzer {0} : {1}", new Object[] { analyzerName, error });
          }
        }

        if ((logLevel & LOG_ANALYZERS) != 0) {
          showTime(deltaTime);
        }
        getLogger().log(Level.FINEST, "Analyzer {0} completed in {1}ms", new Object[] {analyzerName, new Long(deltaTime)});
        
        parent.notifyAnalysisComplete(analyzer, this, "analyze");
      } catch (Throwable e) {
          // Runs before finally restores the field, so handleFailure still sees the failing
          // analyzer when naming its report.
          handleFailure("doAnalysis failed", analyzerName, e, null);
      } finally {
        analyzer = previousAnalyzer;
      }
    }

    if ((logLevel & LOG_ANALYZERS) != 0) {
      printSeparator();
    }

    return ret;
  }

  /**
   * Returns the analyzer's state for the rule, or -1 when it cannot be loaded, does not implement
   * IAnalyze, or throws. A cached invocation is reused; otherwise loading may register a new one.
   */
  public int analyzeResponse(String analyzerName, String[] response, String rule) {
    IAnalyzerBase previousAnalyzer = analyzer;
    try {
        AnalyzerInvocation invocation = getInvokedAnalyzer(analyzerName);

        if (invocation != null) {
          analyzer = invocation.getAnalyzer();
        } else {
          analyzer = loadAnalyzer(analyzerName);
        }

        if (analyzer == null) {
          addError("analyzer not loaded {0}", analyzerName);
        } else if (!(analyzer instanceof IAnalyze)) {
          addError("analyzer does not implement IAnalyze {0}", analyzerName);
        } else {
          parent.notifyAnalysisStarting(analyzer, this, "analyzeResponse");
          long start = System.currentTimeMillis();
          int ret = ((IAnalyze)analyzer).analyzeResponse(response, rule);
          long deltaTime = System.currentTimeMillis() - start;
          reporterTime += deltaTime;
          getLogger().log(Level.FINEST, "Analyzer response {0} completed in {1}ms", new Object[] {analyzerName, new Long(deltaTime)});
          parent.notifyAnalysisComplete(analyzer, this, "analyzeResponse");
          return ret;
        }
      } catch (Throwable e) {
        handleFailure("analyzeResponse failed", analyzerName, e, null);        
      } finally {
        analyzer = previousAnalyzer;
      }

    return -1;
  }

  /**
   * On a throw this returns the report that handleFailure allocated and logged into, instead of
   * null.
   */
  public IAnalysisReport produceReport (String analyzerName, String[] response, String rule, int state) {
    IAnalyzerBase previousAnalyzer = analyzer;
    IAnalysisReport ret = null;
    try {
      AnalyzerInvocation invocation = getInvokedAnalyzer(analyzerName);

      if (invocation != null) {
        analyzer = invocation.getAnalyzer();
      } else {
        analyzer = loadAnalyzer(analyzerName);
      }

      if (analyzer == null) {
          addError("analyzer not loaded {0}", analyzerName);
      } else {
        if (!(analyzer instanceof IAnalyze)) {
            addError("analyzer does not implement IAnalyze {0}", analyzerName);
        } else {
              parent.notifyAnalysisStarting(analyzer, this, "produceReport");
              long start = System.currentTimeMillis();
              ret = ((IAnalyze) analyzer).produceReport(response, rule, state);
              long deltaTime = System.currentTimeMillis() - start;
              reporterTime += deltaTime;
              getLogger().log(Level.FINEST, "Analyzer report {0} completed in {1}ms", new Object[] {analyzerName, new Long(deltaTime)});
              parent.notifyAnalysisComplete(analyzer, this, "produceReport");
        }
      }
          } catch (Throwable e) {
            ret = handleFailure("produceReport(3) failed", analyzerName, e, ret);
    	
          } finally {
            analyzer = previousAnalyzer;
          }

    return ret;
  }

  /**
   * Same flow as the three-argument variant, but the analyzer must implement IReport rather than
   * IAnalyze.
   */
  public IAnalysisReport produceReport(String analyzerName) {
    IAnalyzerBase previousAnalyzer = analyzer;
    IAnalysisReport ret = null;
    try {
      AnalyzerInvocation invocation = getInvokedAnalyzer(analyzerName);

      if (invocation != null) {
        analyzer = invocation.getAnalyzer();
      } else {
        analyzer = loadAnalyzer(analyzerName);
      }

      if (analyzer == null) {
          addError("analyzer not loaded {0}", analyzerName);
      } else {
        if (!(analyzer instanceof IReport)) {
            addError("analyzer does not implement IReport {0}", analyzerName);
        } else {
              parent.notifyAnalysisStarting(analyzer, this, "produceReport");
              long start = System.currentTimeMillis();
              ret = ((IReport) analyzer).produceReport();
              long deltaTime = System.currentTimeMillis() - start;
              reporterTime += deltaTime;
              getLogger().log(Level.FINEST, "Report {0} completed in {1}ms", new Object[] {analyzerName, new Long(deltaTime)});
              parent.notifyAnalysisComplete(analyzer, this, "produceReport");
        }
      }
    } catch (Throwable e) {
        ret = handleFailure("produceReport(1) failed", analyzerName, e, ret);

    	} finally {
            analyzer = previousAnalyzer;
          }

    return ret;
  }

  /**
   * Returns the analyzer's rule names, or null on any failure; it sends no start or completion
   * notices and records no time.
   */
  public String[] listRules(String analyzerName) {
    IAnalyzerBase previousAnalyzer = analyzer;
    try {
        AnalyzerInvocation invocation = getInvokedAnalyzer(analyzerName);

        if (invocation != null) {
          analyzer = invocation.getAnalyzer();
        } else {
          analyzer = loadAnalyzer(analyzerName);
        }

        if (analyzer == null) {
            addError("analyzer not loaded {0}", analyzerName);
        } else if (!(analyzer instanceof IAnalyze)) {
          addError("analyzer does not implement IAnalyze {0}", analyzerName);
        } else {
             return ((IAnalyze)analyzer).listRules();
        }
      } catch (Throwable e) {
        handleFailure("listRules failed", analyzerName, e, null);     
      } finally {
        analyzer = previousAnalyzer;
      }

    return null;
  }

  /**
   * Logs e into a report and records an error. When no report is given, the new report is named
   * after the current analyzer, or after analyzerName with version Unknown if none is set. If
   * logging itself throws, both stack traces go to standard output so the original exception is
   * still shown.
   */
  private IAnalysisReport handleFailure(String msg, String analyzerName, Throwable e, IAnalysisReport report) {
      try {
            // Set only for the duration of the logging so logTranslatedMessage can append it;
            // finally clears it even when logging fails.
            failingAnalyzerName = name;
            if (report == null) {
                if (analyzer != null) {
                    report = allocateReport(analyzer.getName(), analyzer.getVersion());
                } else {
                    report = allocateReport(analyzerName, "Unknown");
                }
            }
            
            super.logExceptionMessage(msg, e, report);
            addError(msg, e);
        } catch (Throwable t) {
        	System.out.println("Failure when trying to log message " + msg + " " + name + " " + e);
        	e.printStackTrace(System.out);
        	t.printStackTrace(System.out);
        	
        } finally {
            failingAnalyzerName = null;
        }
    return report;
  }
  
  /**
   * While handleFailure is running, messages that pass through this override get the context name
   * appended.
   */
  public void logTranslatedMessage(Level level, String msg, Throwable exc,
      IAnalysisReport report) {
    if (failingAnalyzerName != null) {
        msg = msg + " " + failingAnalyzerName;
    }
    super.logTranslatedMessage(level, msg, exc, report);
  }

  /**
   * Load an Analyzer
   */
  public IAnalyzerBase loadAnalyzer(String analyzerName) {
    // Only cacheable analyzers are found here; an uncached one is rebuilt and registered again on
    // every call.
    AnalyzerInvocation inv = getInvokedAnalyzer(analyzerName);

    if (inv != null) {
      return inv.getAnalyzer();
    }

    IAnalyzerBase ret = loadAnalyzerTemplate(analyzerName);
    if (ret != null) {
      // A wrapper needs a parent, so when a runtime exists the template is dropped and the
      // two-argument overload builds a new one bound to that runtime. With no runtime, the wrapper
      // is registered without a parent.
      if ((ret instanceof IWrapper) && (managedRuntime != null)) {

        ret = loadAnalyzer(analyzerName, getCurrentRuntime());
      } else {
        ret.setContext(this);
        inv = new AnalyzerInvocation(analyzerName, ret);
        addInvokedAnalyzer(inv);
        
        checkAnalyzerClassLoader(ret);
      }
    }

	return ret;
   }

  /**
   * Loads or reuses an analyzer keyed by name and parent object. Wrappers receive the parent
   * before registration, so a cached wrapper matches the parent it was built with.
   */
  public IAnalyzerBase loadAnalyzer(String analyzerName, Object parent) {

    AnalyzerInvocation inv = getInvokedAnalyzer(analyzerName, parent);

    if (inv != null) {
      return inv.getAnalyzer();
    }

    IAnalyzerBase ret = loadAnalyzerTemplate(analyzerName);
    if (ret != null) {  
        ret.setContext(this);
        
        if (ret instanceof IWrapper) {
            ((IWrapper)ret).setParent(parent);
        }
        
        inv = new AnalyzerInvocation(analyzerName, ret, parent);
        addInvokedAnalyzer(inv);
        
        checkAnalyzerClassLoader(ret);
    }
 
    return ret;
  }

  /**
   * Tries in order a script found by the plain name, then a script under the parent's scripts
   * directory, then a state machine for names ending in .sml, and finally the analyzer factory.
   * Returns null when every source fails, including when no factory could be created.
   */
  public IAnalyzerBase loadAnalyzerTemplate(String analyserName) {
    IAnalyzerBase ret = null;

    ret = ScriptHelper.getAsScript(analyserName, getClassLoader());

    if (ret == null) {
        ret = ScriptHelper.getAsScript(parent.getScriptsDir() + File.separator + analyserName, getClassLoader());
    }

    if (ret == null) {
        // The null check is needed because a null name still reaches this point after both script
        // lookups.
        if ((analyserName != null) && (analyserName.endsWith(".sml"))) {
            ret = StateMachine.build(this, analyserName, parent.getScriptsDir()); 
        } else {
            if (analyzerFactory == null) {
                initializeAnalyzerFactory();
            }
            if (analyzerFactory != null) {
                ret = analyzerFactory.buildAnalyzer(this, analyserName);
            }
            
        }
    }

    return ret;
  }

 /**
   * Passes a message on to the parent context for output
   */

  public void outputMessage(String msg) {
    parent.outputMessage(msg);
    }

  /**
   * Writes one verbatim section per entry of analyzerList in load order: the name, the parent in
   * parentheses when present, a colon and the version. The summed analyzer and reporter times
   * follow.
   */
  public void generateStatistics(IAnalysisReport report) {
	  
	report.startSection("Analyzers run");

    for (int i = 0; i < analyzerList.size(); i++) {
      AnalyzerInvocation inv = (AnalyzerInvocation)analyzerList.get(i);
      String parent = null;
      
      if (inv.getParent() != null) {
    	  parent = "(" + inv.getParent() + ")";
      }

      String version = inv.getAnalyzer().getVersion();

      report.startFormatSection("FORMAT_VERBATIM");

      report.printIdent("analyzer", inv.getName().intern());

      if (parent != null) {
          report.printField("parent", parent);
      }

      report.printLiteral(":");
      report.printIdent("version", version);
      
      report.endSection(); // analyzer
      
      report.printLiteral("");
    }

	report.endSection(); // "Analyzers run"
	
    report.printField("Total analyzer time", ImageContext.formatTime(analyzerTime));
    report.printField("Total reporter time", ImageContext.formatTime(reporterTime));
  }

  public void generateImageStatistics(IAnalysisReport report) {
      parent.generateStatistics(report);
  }
  
  public IAnalyzerContext getAnalyzerForRuntimeID(String ID){
    return parent.getAnalyzerForRuntimeID(ID);
  }

  /**
   * The runtime ID is the context name given to the constructor.
   */
  public String getCurrentRuntimeID() {
    return name;
  }

  public Logger getLogger() {
    return parent.getLogger();
  }

  /**
   * The parent receives the analyzer currently in the field, so reports allocated during an entry
   * point are tied to the analyzer being run.
   */
  public IAnalysisReport allocateReport(String name, String version) {
    return parent.allocateReport(analyzer, name, version, null); 
  }

  public IAnalysisReport allocateReport(String name, String version, Object refKey) {
    return parent.allocateReport(analyzer, name, version, refKey); 
  }

  /**
   * Synchronized like addInvokedAnalyzer, so lookups on the cache and inserts into the cache and
   * the list do not interleave.
   */
  protected synchronized AnalyzerInvocation getInvokedAnalyzer(String analyzerName) {
    return getInvokedAnalyzer(analyzerName, null);
  }

  protected synchronized AnalyzerInvocation getInvokedAnalyzer(String analyzerName, Object parent) {
    // A null name returns null before a key is built whose hashCode would dereference it.
    if (analyzerName == null) {
      return null;
    }

    AnalyzersKey key = new AnalyzersKey(analyzerName, parent);
    return (AnalyzerInvocation) analyzers.get(key);
  }

  protected synchronized void addInvokedAnalyzer(AnalyzerInvocation inv) {

    // Below priority 5 the invocation is not cached, so such analyzers are rebuilt on each load
    // and their doAnalysis results are not reused.
    if (inv.getAnalyzer().getCachingPriority() >= 5) {
      AnalyzersKey key = new AnalyzersKey(inv.getName(), inv.getParent());
      analyzers.put(key, inv);
    }
    // Parentless invocations and primary analyzers are listed for statistics, but other parented
    // ones are not. A cached analyzer is listed once, because later loads return before reaching
    // here; an uncached one is listed on every load.
    if (inv.getAnalyzer().isPrimaryAnalyzer() || (inv.getParent() == null)) {
      analyzerList.add(inv);
    }
  }

  private void setProperties() {
    analyzerFactoryName = System.getProperty(analyzerFactoryProperty, analyzerFactoryDefault);
  }

  private void showTime(long time) {
    System.out.println("Execution time : " + time + "ms");
  }

  private void initializeAnalyzerFactory() {
    try {
        // If loading or instantiation throws, handleFailure logs it and the field stays null, so
        // the next template lookup tries again. The context class loader is passed on only when it
        // exists.
        analyzerFactoryClass = Class.forName(analyzerFactoryName);
        analyzerFactory = (IAnalyzerFactory) analyzerFactoryClass.newInstance();
        analyzerFactory.setLogLevel(logLevel);
        if (getClassLoader() != null) {
        	analyzerFactory.setClassloader(getClassLoader());
        }
    } catch (Exception e) {
    	handleFailure("Analyzer factory generation failed", analyzerFactoryName, e, null);
    }
  }

  private void printSeparator() {
    System.out.println("--------------------------------------------------------------");
  }

  public void setContextAttribute(int precedence, String tag) {
    analyzerContextAttributes.setContextAttribute(precedence, tag);
  }

  public List getContextAttributes() {
    return analyzerContextAttributes.getContextAttributes();
  }
  
  /**
  * Reports the current phase of analysis.
  */
 public void notifyAnalysisPhase (IAnalyzerBase analyzer, int phase, int target) {
	 parent.notifyAnalysisPhase(analyzer, this, phase, target);
 }
 
 /**
  * Reports the progress on the current operation.
  * @return true if analysis should continue, false otherwise.
  */
 public boolean notifyAnalysisProgress (IAnalyzerBase analyzer, int progress, int target) {
	 // Passes this context along so the parent can tell which runtime the progress belongs to, and
	 // returns the parent's answer unchanged.
	 return parent.notifyAnalysisProgress(analyzer, this, progress, target);
 }
 
 /**
  * Returns the run time parameters for this context
  */
 public RuntimeParameters getRuntimeParameters() {
     return parent.getRuntimeParameters();
 }
 
 /**
  * Only logs at FINER whether the analyzer class came from an AnalyzerClassLoader; loading
  * proceeds either way.
  */
 private void checkAnalyzerClassLoader(IAnalyzerBase analyzer) {
	 ClassLoader loader = analyzer.getClass().getClassLoader();
	 if (loader instanceof AnalyzerClassLoader) {
		 getLogger().finer("ANALYZER-CLASSLOADER-OK: analyzer " + analyzer.getClass().getName() + " loaded from classloader " + loader);
	 } else {
		 getLogger().finer("ANALYZER-CLASSLOADER-ERROR: analyzer " + analyzer.getClass().getName() + " loaded from classloader " + loader);
	 }
 }

}
