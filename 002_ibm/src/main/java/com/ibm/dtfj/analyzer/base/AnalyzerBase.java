package com.ibm.dtfj.analyzer.base;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerBase;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.internal.TranslatableAnalyzer;
import com.ibm.dtfj.analyzer.util.AnalyzerException;
import com.ibm.dtfj.analyzer.util.DTFJIterator;
import com.ibm.dtfj.analyzer.util.DTFJSortedIterator;
import com.ibm.dtfj.analyzer.util.LongTextFormatter;
import com.ibm.dtfj.analyzer.util.SimpleVector;
import com.ibm.dtfj.analyzer.util.UnexpectedNullException;
import com.ibm.dtfj.image.CorruptData;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;

/**
 * Rule names and their rule sets are parallel arrays: the rules for ruleNames[i] are always
 * analysisRules[i]. The five error counters are only ever incremented.
 */
public abstract class AnalyzerBase extends TranslatableAnalyzer implements IAnalyzerBase {
	private String[] ruleNames;
	private String[][] analysisRules; 
	private IAnalyzerContext context;
	private int totalCorruptDataErrors;
	private int totalDataUnavailable;
	private int totalOtherErrors;
	private int totalUnexpectedNull;
	private int totalNullPointer;
	
	protected AnalyzerBase() {
		super();
	}
	
	/**
	 * Final so that a subclass cannot skip handing the context to the translation layer, which
	 * needs it to look up strings.
	 */
	public final void setContext(IAnalyzerContext context) {
		this.context = context;
		//Give the Translatable Analyzer the context to be used for translation
		super.setContext(context);
	}
	
	public IAnalyzerContext getContext() {
		return context;
	}

	/**
	 * The name of the analyzer component is it's class name
	 * @return The name of the analyzer
	 */
	public String getName() {
		return getClass().getName();
	}
	
	public String getVersion() {
		return "EXPERIMENTAL";
	}
	
	
	/**
	 * The analyzer's package name is its only category.
	 */
	public String[] getCategories() {
		return new String[] { getClass().getPackage().getName() };
	}
	
	/**
	 * This method should be implemented by all analyzers to return a short 
	 * description of what the analyzer does. This should be a single paragraph
	 * @return The short description of the analyzer
	 */
	public abstract String getShortDescription();
	
	
	/**
	 * The default implementation of this method looks for resource bundle keys, starting at 
	 * DBDA_XXX.para1 (where XXX is the name of the analyzer) and continuing until no more paragraphs 
	 * are found.
	 * @return A more detailed description of what the analyzer does.
	 */
	public String getLongDescription() {
		// The key prefix uses the simple class name, so "a.b.HeapCheck" reads keys
		// "DBDA_HeapCheck.para1", "DBDA_HeapCheck.para2" and so on.
		String pfx = getName();
		if( pfx.lastIndexOf('.') >= 0 ) pfx = pfx.substring(pfx.lastIndexOf('.')+1);
		pfx = "DBDA_" + pfx; //Prefix for all the report descriptions
		LongTextFormatter txt = new LongTextFormatter(this);
		txt.addTranslatedParagraph(getShortDescription(), // Top level translated paragraph
								0);  
		int i = 1;
		// At most 19 paragraphs are read. A blank paragraph is added before each lookup, so the
		// text always ends with one even when the first key is missing.
		while( i < 20 ) {
			txt.addTranslatedParagraph("", 0);  
			String tag = pfx + ".para" + i;
			String msg = getString(tag);
			// A missing key comes back as the key itself
			if (msg == tag) break;
			else txt.addTranslatedParagraph(msg,0);  
			i++;
		}	
		return txt.toString();
	}
	
	/**
	 * This method keeps track of any errors that occur during processing
	 * and delegates to the parent method to find the right logger
	 */
	public void handleError(String err,Exception e) {
		// Only the first matching type is counted, so each error adds to exactly one counter and
		// getTotalErrors never counts an error twice.
		if( e instanceof DataUnavailable ) totalDataUnavailable++;
		else if( e instanceof CorruptDataException ) totalCorruptDataErrors++;
		else if( e instanceof UnexpectedNullException ) totalUnexpectedNull++;
		else if ( e instanceof NullPointerException ) totalNullPointer++;
		else totalOtherErrors++;
		logExceptionMessage(err,e,null);
	}
		

	public void handleTypeError(String err, Object obj) {
		// A null object is neither logged nor counted.
		if( obj == null ) return;
		// Corrupt data is wrapped so that it is logged and counted like a thrown
		// CorruptDataException.
		if( obj instanceof CorruptData ) {
			totalCorruptDataErrors++;
            CorruptData cd = (CorruptData)obj;
            Exception e = new CorruptDataException(cd);
            logExceptionMessage(err,e,null);
            return;
		}
		Exception err_e = new AnalyzerException("Unexpected object {0} found by analyzer {1}",new Object[]{obj,getName()});
		logExceptionMessage(err,err_e,null);
		// Any other unexpected type is logged twice, once as an exception and once as a warning;
		// in the pattern, {1} is the object and {0} the analyzer name.
		context.getLogger().log(Level.WARNING,"Type error : "+err+" {1} {0}",new Object[]{getName(),obj});
		totalOtherErrors++;
	}	
	
	/**
	 * Log a message
	 * @param level The level of the message
	 * @param msg The message itself
	 * @param exc An exception that may have occured (Can be null)
	 * @param analysisReport An analysis report, assuming that this is a failure to write
	 * the failure message to the user (Can be null).
	 */
	public void logTranslatedMessage(Level level,
			String msg,Throwable exc,IAnalysisReport analysisReport) {
				// Every message is prefixed with the analyzer name, e.g. "a.b.HeapCheck:text".
				msg = (new MessageFormat("{0}:{1}")).format(new Object[]{getName(),msg});
				super.logTranslatedMessage(level,msg,exc,analysisReport);
	}
	
	protected int getTotalErrors() {
		return totalDataUnavailable + 
			totalCorruptDataErrors + 
			totalOtherErrors + 
			totalUnexpectedNull +
			totalNullPointer;
	}
	protected int getTotalDataUnavailable() {
		return totalDataUnavailable;
	}
	protected int getTotalCorruptDataErrors() {
		return totalCorruptDataErrors;
	}
	protected int getTotalUnexpectedNullExceptions() {
		return totalUnexpectedNull;
	}
	protected int getTotalNullPointerExceptions() {
		return totalNullPointer;
	}
	protected int getTotalOtherErrors() {
		return totalOtherErrors;
	}
	
	
	public int analyzeResponse(String[] response, String ruleName) {
		// A missing rule or rule name yields 2, the FATAL code.
		if( ruleNames == null || ruleName == null ) {
			// Failed to compare test results
			addError("{0}: Rule not found {1}",new Object[]{getName(),ruleName});
			return 2;
		}
		for(int i=0;i<ruleNames.length;i++) {
			// Names match case-insensitively, and the earliest defined rule with that name is
			// used.
			if( ruleName.equalsIgnoreCase(ruleNames[i]) ) {
				return testRules(analysisRules[i],response);
			}
		}
		// Failed to compare test results
		addError("{0}: Rule not found {1}",new Object[]{getName(),ruleName});
		return 2;
	}
	
	public void defineRule(String name,String[] rules) {
		if( name == null ) {
			addError("{0}: Null rule name",getName());
		}
		if( rules == null ) {
			addError("{0}: Null rules for rule name {1}",new Object[]{getName(),name});
		}
		if( ruleNames == null ) {
			ruleNames = new String[1];
			ruleNames[0] = name;
			analysisRules = new String[1][];
			analysisRules[0] = rules;
		} else {
			// Ensure no duplicate rule names
			for(int i=0;i<ruleNames.length;i++) {
				// A duplicate is reported but still appended, and analyzeResponse only ever
				// reaches the earlier one.
				if( name.equalsIgnoreCase(ruleNames[i]) ) {
					addError("{0}: Duplicate rule name {1}",new Object[]{getName(),name});
				}
			}
			ruleNames = (String[])SimpleVector.addObjectOrExtend(ruleNames,name);
			analysisRules = (String[][])SimpleVector.addObjectOrExtend(analysisRules,rules);
		}
	}
	
	/*
	 * Return a list of all the rules for this analyzer.
	 */
	public String[] listRules() {
		if( ruleNames == null ) return null;
		// The caller gets a copy, so changing it leaves the defined rules untouched.
		String[] ret = new String[ruleNames.length];
		System.arraycopy(ruleNames,0,ret,0,ruleNames.length);
		return ret;
	}

	
	/**
	* @param response the string array of response values
	* @param rule this rule name used to make test
	* @param state result of test
	* @return the analysis report 
	*/
	public IAnalysisReport produceReport(String[] response,String rule,int state) {
		IAnalysisReport ret = allocateReport();
		ret.printLiteral("Rule "+rule+" response is "+getStateString(state));
		return ret;
	}


	/**
	* Get coded param
	* @param state the state string to test
	* @return coded state value
	*/
	public static int getState(String state) {
		// -1 stands for an unknown state. Codes 0 to 4 match getStateString.
		if( state == null ) return -1;
		if( state.equalsIgnoreCase("OK") ) return 0;
		if( state.equalsIgnoreCase("ERROR") ) return 1;
		if( state.equalsIgnoreCase("FATAL") ) return 2;
		if( state.equalsIgnoreCase("TRUE") ) return 3;
		if( state.equalsIgnoreCase("FALSE") ) return 4;
		return -1;
	}

	/**
	* Get param string
	* @param state the coded state value
	* @return state string
	*/
	public static String getStateString(int state) {
		switch(state) {
			case 0: return "OK";
			case 1: return "ERROR";
			case 2: return "FATAL";
			case 3: return "TRUE";
			case 4: return "FALSE";
			default:
			break;
		}
		return "Incorrect state value "+state;
	}
	
	/**
	* the rules must be in the form
	* response_string comparison test_value result_value
 	* @return the state of analysis.
	* 0 = OK
	* 1 = ERROR
	* 2 = FATAL ERROR
	* 3 = TRUE
	* 4 = FALSE
	 */
	public static int testRules(String[] xrules,String[] response) {
		// A null rule set or null response gives 1, the ERROR code.
		if( xrules == null ) return 1;
		if( response == null ) return 1;
		
		int state = 0;
		// Rules run in order until one sets a nonzero state. An unknown result word gives -1,
		// which also stops the loop.
		for(int i=0;i<xrules.length && state == 0;i++) {
			// A rule is "name op value result", for example "heap >= 90 FATAL", or "name ? result"
			// or "name !? result" to test whether a name is present.
			String[] rules = xrules[i].split("( |\t)+");
			
			boolean found = false;
			int value, reqd;
			reqd = 0;
			boolean search = rules[1].equals("?")||rules[1].equals("!?");
			
			if (! search){
				try {
					// A non-numeric threshold aborts the whole evaluation with a RuntimeException.
					reqd = Integer.parseInt(rules[2]);
				} catch (Exception e) {
					throw new RuntimeException("Parse error on rule "+xrules[i]);
				}
			}
			
			
			for(int j=0;j<response.length;j++) {
				// A response line is "name = value" with optional blanks; "heap = 95" against
				// "heap >= 90 FATAL" gives 2.
				String[] tokens = response[j].split("( |\t)*=( |\t)*");
				if( tokens[0].equals(rules[0]) ) {
					found = true;
					if (! search){
						value = 0;
						try {
							value = Integer.parseInt(tokens[1]);
						} catch (Exception e) {
							throw new RuntimeException("Parse error on response " + response[j] );
						}
						boolean fired = false;
						if( rules[1].equals(">") ) {
							fired = ( value > reqd );
						} else if( rules[1].equals("<") ) {
							fired = ( value < reqd );
						} else if( rules[1].equals("<=") ) {
							fired = ( value <= reqd );
						} else if( rules[1].equals(">=") ) {
							fired = ( value >= reqd );
						} else if( rules[1].equals("==") ) {
							fired = ( value == reqd );
						} else if( rules[1].equals("=") ) {
							fired = ( value == reqd );
						} else if( rules[1].equals("!=") ) {
							fired = ( value != reqd );
						}
						// Every response line with this name is checked, so the last one that
						// fires sets the state. An unknown operator never fires.
						if( fired ) {
							state = getState(rules[3]);
						}
					}
				}
			}
			if( search ) {
				boolean fired = (rules[1].equals("?") && found) ||
								(rules[1].equals("!?") && ! found);
				if( fired ) {
					state = getState(rules[2]);
				}
			}
		}
		return state;
	}
	
	public IAnalysisReport allocateReport() {
		return context.allocateReport(getName(),getVersion());
	}

	public int getCachingPriority() { return 10; }
	public boolean isPrimaryAnalyzer() {return true; }

	
	protected DTFJIterator buildSafeIterator(Iterator it) {
		return new DTFJIterator(it,context);
	}
	
	/**
	 * This method returns an iterator that is sorted on creation. The iterator can be used
	 * to return the contents of the original iterator in address order
	 * @param it the iterator to sort
	 * @return the sorted iterator
	 */
	protected DTFJIterator buildSortedIterator(Iterator it) {
		return new DTFJSortedIterator(it,context);
	}
	
	public String getResourceBundleName() {
		return AnalyzerBase.class.getName();
	}
	
	protected String[] getResourceBundleNames() {
		// The inherited bundles are kept, and the AnalyzerBase bundle is added after them.
		String[] bundleNames = super.getResourceBundleNames();
		ArrayList<String> bundleList = new ArrayList<String>(Arrays.asList(bundleNames));
		bundleList.add(AnalyzerBase.class.getName());
		return bundleList.toArray(new String[0]);
	}
	
}
