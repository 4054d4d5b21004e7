package com.ibm.dtfj.analyzer.jvm;

import com.ibm.dtfj.analyzer.base.SimpleAnalyzerBean;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapperCollection;
import com.ibm.dtfj.analyzer.j2se.wrappers.PropertiesWrapper;
import com.ibm.dtfj.analyzer.util.InitializationHelper;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaRuntime;

/**
 * List Java system properties
 */
public class SystemProperties extends SimpleAnalyzerBean {
	
	/**
   * Provide version of this Analyzer
   */
  public String getVersion() {
    return "1.3.0.20070502";
  }
	
	/**
   * Provide short description of this Analyzer
   */
  public String getShortDescription() {
    return getString("SystemProperties.ShortDesc");
  }
	
	/**
   * This is a primary analyzer
   */
  public boolean isPrimaryAnalyzer() {
    return true;
  }

	/**
   * Get Analyzer bound to a JavaRuntime
   *
   * @param	context	the analyzer context relative to
   * @param parent	the JavaRuntime to bind to
   * @return	A non-null SystemProperties instance
   */
  public static SystemProperties getInstance(IAnalyzerContext context, JavaRuntime parent) {
    // Returns this analyzer bound to the given runtime, through the base class lookup by class
    // name.
    return (SystemProperties) getInstance(context,SystemProperties.class.getName(), parent);
  }

  /**
   * The JavaRuntime this analyzer is bound to
   */
  private JavaRuntime theJavaRuntime;

  /**
   * Attach to a new JavaRuntime
   */
  public void setParent(Object parent) {
    // The parent must be a JavaRuntime, and this analyzer may be bound to one only once.
    assert(theJavaRuntime==null);
    super.setParent(parent);
    theJavaRuntime = (JavaRuntime) parent;
  }

  //------------------------------------------------------------
  // System Properties Support
  //------------------------------------------------------------
  
  /**
	 * Return the name of the field used to contain the system properties
	 */
  protected String getPropertiesFieldName() {
  	// A subclass can override this to read a different static field of java/lang/System through
  	// the same code.
  	return "systemProperties";
  }
	
	/**
	 * Initialisation helper 
	 */
	private InitializationHelper initializationHelper = new InitializationHelper(this) {
	  // Reads the named static field from the java/lang/System class definitions and wraps its
	  // object as properties.
	  public void initialize() throws DTFJException {
	  	ObjectWrapperCollection onc = ObjectWrapperCollection.getClassDefinitions(SystemProperties.this.getContext(), "java/lang/System");
	  	ObjectWrapper nav = onc.getValueAtPath(SystemProperties.this.getPropertiesFieldName(),ObjectWrapperCollection.INDEX_SINGLETON);
	  	cachedSystemProperties = PropertiesWrapper.getInstance(SystemProperties.this.getContext(), nav.getJavaObjectValue());
	  }
	};
	
	/**
	 * System properties
	 */
	private PropertiesWrapper cachedSystemProperties = null;
  
	/**
	 * Build and print report
	 */
	public IAnalysisReport produceReport() {
		IAnalysisReport out = allocateReport(null);
		printReportInfoHeader(out);
		try {
			// Runs initialize on first use. Any failure is logged into the report instead of being
			// thrown.
			initializationHelper.checkInitialization();
			out.printReport("System Properties", cachedSystemProperties.produceReport());
		} catch (DTFJException ex) {
			logExceptionMessage("System Properties", ex, out);
		}
		return out;
	}
	
	/**
	 * Get data for this report
	 */
  public PropertiesWrapper.Data getData() throws DTFJException {
  	// Unlike produceReport, a failure here is thrown to the caller.
  	initializationHelper.checkInitialization();
  	return cachedSystemProperties.getData();
  }
}
