package com.ibm.dtfj.analyzer.internal;

import com.ibm.dtfj.analyzer.base.AnalyzerBase;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyze;
import com.ibm.dtfj.analyzer.ext.IAnalyzerBase;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.ext.IMessageLogger;
import com.ibm.dtfj.analyzer.ext.IReport;
import com.ibm.dtfj.analyzer.util.AnalyzerException;
import com.ibm.dtfj.analyzer.util.SimpleVector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

/**
 * This analyzer executes the scripts which can be used to put together analysis requests.
 * 
 * Lines beginning with <b>import</b> are used to determine which analyzers are available by their short names.
 * E.g.
 * <pre>
 * import com.ibm.dtfj.analyzer.modules.MetadataAnalyzer
 * 
 * </pre>
 * It is possible to have multiple imports in a script.
 * 
 * Sections of a script are called "states" and are entered with a <b>newState</b> statement.
 */
public class 
StateMachine extends AnalyzerBase implements IAnalyze, IReport {

	/**
	 * Applied to the strings returned by doAnalysis; both rules test its errors= entry.
	 */
	private static String[] analysisRules = {
			"errors\t\t>  0 ERROR",
			"errors\t\t!?   FATAL"
	};
	
	/**
	 * Each entry's index is its tok constant, and parseCmd tries the entries in this order.
	 * Inserting or reordering entries therefore changes both the token values and which command an
	 * abbreviation selects.
	 */
	static final String[] cmds = {
		"import",
		"state",
		"newState",
		"if",
		"else",
		"fi",
		"report",
		"terminate",
		"print",
		"error",
		"show",
		"set",
		"logInfo",
		"help",
		"observation"
	};
	static final String SEPARATOR 		= " ";
	static final int tokNone			= -1;
	static final int tokImport			= 0;
	static final int tokState			= 1;
	static final int tokNewState		= 2;
	static final int tokIf				= 3;
	static final int tokElse			= 4;
	static final int tokFi				= 5;
	static final int tokReport			= 6;
	static final int tokTerminate		= 7;
	static final int tokPrint			= 8;
	static final int tokError			= 9;
	static final int tokShow			= 10;
	static final int tokSet				= 11;
	static final int tokLogInfo			= 12;
	static final int tokHelp			= 13;
	static final int tokObservation		= 14;

	static final int FLAG_IF		= 0x01;
	static final int FLAG_FI		= 0x02;
	static final int FLAG_ELSE		= 0x04;
	static final int FLAG_STATE		= 0x08;
	
	static final int SHOW_ANALYSIS		= 0x01;	// Show analysis
	static final int SHOW_REPORTS		= 0x02;	// Show reports
	static final int SHOW_PROGRESS		= 0x04;	// Show progress
	static final int SHOW_ASSIGN		= 0x08;	// Show assignments
	
	private static final int FALSE 				= 0;
	private static final int TRUE 				= 1;
	private static final int ERROR	 			= -1;

	private InputFile file;
	private InputLine line;
	private Tokenizer tok;
	private boolean close;		// Analysis is flagged as closed 
	private int lineNo;			// Line number in input file
	private int errorCount;		// Counter of errors
	private int	rc;				// Return code from analysis
	private int outFlags;		// Output flags which control output processing (e.g. show flag)
	private static final String DBDA_SHORT_DESCRIPTION = "_shortDescription";
	private static final String DBDA_LONG_DESCRIPTION = "_longDescription";

	
	// Collections indexed by the name of the object
	private Hashtable variables;
	private Vector visitedStates = new Vector();
	private static Hashtable scripts = new Hashtable();

	/*
	 * An InputLine represents one line in a script
	 */
	static class InputLine {
		private String value;			// Line from the script
		private InputLine next;		// Next line from the script
		private byte flags;			// Flag values used during processing

		private int lineNumber;	// Line number within script
		
		

		InputLine(String value, int lineNumber) {
			this.value = value;
			this.lineNumber = lineNumber;
		}

		String getValue()		{ return value; }

		int getLineNumber() { return lineNumber; }

		InputLine getNext()					{ return next; }
		void setNext(InputLine next)		{ this.next = next; }

		byte getFlags()						{ return flags; }
		/**
		 * Flags are kept in a byte; the FLAG_ values all fit in its low four bits.
		 */
		void setFlags(int flags)			{ this.flags = (byte)flags; }

		public String toString()			{ return value; }
	}

	/*
	 * The State has a name, and an InputLine representing the "start" of this state
	 */
	static class State {
		private String name;
		private InputLine line;
		
		State(String name) {
			this.name = name;
		}

		void setLine(InputLine line)	{ this.line = line; }

		InputLine getLine()			{ return line; }

		boolean isSet() 			{ return (line != null); }
		
		public int hashCode() {
			return name.hashCode();
		}

		/**
		 * Equal only to a String with the same name, never to another State.
		 */
		public boolean equals(Object obj) {
			return (obj instanceof String)
				&& ((String)obj).equals(name);
		}

		public String toString() {
			return name;
		}
	}
	
	/**
	 * Class which represents the input file or other source of lines
	 */
	static class InputFile {
		private String name;
		private InputLine firstLine;
		private int errors;						// Number of errors found
		private boolean pass1Done;				// Flag indicating if static parsing check of script file done
		
		private String [] imports;				// Imported analyzer names
		
		private Hashtable states = new Hashtable();

		/**
		 * Creates an input file from a filename.
		 */
		InputFile(String name) throws IOException {
			this.name = name;
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(name)));
			InputLine last = null;
			String line;
			int ln = 0;
			do {
				line = reader.readLine();
				if (line != null) {
					// Line numbers start at 1. An empty file leaves firstLine null, which every
					// walker treats as no lines.
					InputLine current = new InputLine(line, ++ln);
					if (last != null) {
						last.setNext(current);
					}
					else {
						firstLine = current;
					}
					last = current;
				}
			} while (line != null);
			reader.close();
		}

		public int hashCode() {
			return name.hashCode();
		}

		public boolean equals(Object obj) {
			if (obj instanceof String) {
				return ((String)obj).equals(name);
			} else if (obj instanceof InputFile) {
				return ((InputFile)obj).getName().equals(name);
			}
			return false;
		}

		/**
		 * Get the file name.
		 * @return file name
		 */

		String getName() {
			return name;
		}

		/**
		 * Get the first line of the input file
		 * @return first line in input, if any
		 */

		InputLine getFirstLine()	{ return firstLine; }

		
		/**
		 * Iterate over the lines of the input.
		 */
		Iterator 
		getLines() {
			return new Iterator() {
				InputLine crnt;
				public boolean hasNext() {
					if (crnt == null) {
						return firstLine != null;
					} else {
						return crnt.next != null;
					}
				}
				public Object next() {
					if (crnt == null) {
						crnt = firstLine;
						return crnt;
					} else if (crnt.next != null) {
						crnt = crnt.next;
						return crnt;
					} else {
						// At the end next returns null rather than throwing.
						return null;
					}
				}
				public void remove() {
					throw new UnsupportedOperationException("Not possible");
				}
			};			
		}
		
		State findState(String name) {
			State state = (State) states.get(name);
			return state;
		}

		State findOrCreateState(String name) {
			State state = findState(name);
			if (state == null) {
				state = new State(name);
				states.put(name, state);
			}
			return state;
		}

		Enumeration getStates() {
			return states.elements();
		}

		int countLines() {
			int ctr = 0;
			InputLine top = getFirstLine();
			while (top != null) {
				top = top.getNext();
				ctr++;
			}
			return ctr;
		}

		/**
		 * Add a statement to the list of imports.
		 * @param name Import to be added
		 */
		void addImport(String name) {
			if (imports == null ) {
				imports = new String[1];
				imports[0] = name;
			} else {
				imports = (String [])SimpleVector.addObjectOrExtend(imports, name);
			}
		}
		/**
		 * Find if a particular string exists in the list of imports
		 * @param name String to be searched for
		 * @return true if present
		 */
		boolean findImport(String name) {
			if (imports != null) {
				for (int i = 0; i < imports.length; i++) {
					if (imports[i].equals(name)) {
						return true;
					}
				}
			}
			return false;
		}
		
		/**
		 * Process the analyzer name. If it matches the end of an import then expand to the full package path using the import info
		 * @param name Potentially simple name
		 * @return Fully qualified package and name of the analyzer
		 */
		String expandAnalyzer(String name) 
		throws AnalyzerException
		{
			String ret = name;
			if (imports != null) {
				int matched = -1;
				for (int i = 0; i < imports.length; i++) {
					// Matches on the last dotted part only, e.g. MetadataAnalyzer finds
					// com.ibm.dtfj.analyzer.modules.MetadataAnalyzer. Two matching imports throw,
					// and no match returns the name unchanged.
					if (imports[i].endsWith("." + name)) {
						if (matched >= 0) {
							throw new AnalyzerException("Ambiguous analyzer {0} = {1} &= {2}", new Object[]{name, imports[matched], imports[i]});
						}
						matched = i;
					}
				}
				if (matched >= 0) {
					ret = imports[matched];
				}
			}
			return ret;
		}
		/**
		 * Check if pass 1 is complete on this script file
		 * @return true if the static parsing has been done
		 */
		boolean isPass1Done() { return pass1Done; }
		/**
		 * Flag the static parsing has been done
		 */
		void setPass1Done() { pass1Done = true; }
	}

	static class Variable {
		String name;
		int value;

		Variable(String name) {
			this.name = name;
		}

		void setValue(int value) {
			this.value = value;
		}

		int getValue() {
			return value;
		}

		public int hashCode() {
			return name.hashCode();
		}

		public boolean equals(Object obj) {
			return (obj instanceof String)
				&& ((String)obj).equals(name);
		}
	}

	/**
	 * Builds a state machine from a script file.
	 * The script is read synchronously as it may be accessing shared data
	 * Rest is done on demand
	 * @return new instance, or null if the script could not be read
	 */
	public synchronized static
	StateMachine build(IAnalyzerContext context, String scriptName, String scriptDir) {
		// Stays null when the script cannot be found or read; the failure is logged only if a
		// context is given.
		StateMachine machine = null;

		try {
			InputFile f = null;
			String name = null;
			if (scriptDir == null) {
				name = scriptName;
			} else {
				name = scriptDir + File.separator + scriptName;
			}
			
			// The cache is keyed by scriptName alone, without scriptDir. A cached InputFile is
			// shared, so its pass-1 result, line flags and states carry over to this machine.
			synchronized (scripts) {
				f = (InputFile) scripts.get(scriptName);
				if (f == null) {
					f = new InputFile(name);
				}
			}
						
			machine = new StateMachine(f);
			
		} catch (FileNotFoundException e) {
			if (context != null) {
				context.logMessage(IMessageLogger.LEVEL_DBDA_TOOL_MAJOR, "Failed to find analyzer script {0} from {1}", new Object [] {scriptName, scriptDir}, null);
				context.logMessage(IMessageLogger.LEVEL_DBDA_TOOL_MAJOR, "Failed to find analyzer script", e, null);
			}
		} catch (IOException e) {
			if (context != null) {
				context.logMessage(IMessageLogger.LEVEL_DBDA_TOOL_MAJOR, "Failed to read analyzer script {0} from {1}", new Object [] {scriptName, scriptDir}, null);
				context.logMessage(IMessageLogger.LEVEL_DBDA_TOOL_MAJOR, "Failed to read analyzer script", e, null);
			}
		}
		return machine;
	}

	
	/*
	 * Creates a StateMachine based on the supplied InputFile
	 */

	private StateMachine(InputFile script) {
		super();
		defineRule("default", analysisRules);
		this.file = script;
		variables = new Hashtable();
		tok = new Tokenizer();
		// These terminators decide what termChar reports; the commands rely on it to see '=', ':',
		// quotes, '/' and operators after each token.
		tok.setTerminators(SEPARATOR + "\"'{}()&|!=:;/<>");			// Includes the token separator character and the other characters 
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.dtfj.analyzer.base.AnalyzerBase#getName()
	 */
	public String getName() {
		return file.getName();
	}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.analyzer.base.AnalyzerBase#getCategories()
	 */
	public
	String[] getCategories() {
		return new String[]{getString("SML Scripts"), getString("Start Here") };
	}

	/**
	 * Performs the static parsing checks on the script.
	 * This involves a pass through all the lines of the script.
	 */

	public void runPass1() {
		// Static parsing checks on the script
		if (file.isPass1Done()) {
			throw new IllegalStateException("Pass 1 already run");
		}
		// Pass 1 sets the if/else/fi flags used by the skip logic, gathers imports, and records
		// every state named by state or newState, so undefined targets are found before any run.
		// It may run only once per InputFile.
		int ifCount = 0;	// Count of unclosed IF statements
		int ifLine = 0;		// The line number of last unclosed IF
		
		// Now read the input and parse statements
		line = file.getFirstLine();
		while (line != null) {
			String crnt = line.getValue();
			lineNo = lineNo + 1;
			tok.reset(crnt);
			String t = tok.nextToken();
			if (t== null) {
				// must be end of line
				if (tok.termChar() != '\n' && tok.termChar() != '/') {
					error("Syntax error <{0}>", new Character(tok.termChar()));
				}
			} else if (tok.termChar() != '=') {
				// If this is an assignment then ignore analysis i.e. not a state 
				switch (parseCmd(t)) {
				case tokImport:
					doImport();
					break;
				case tokState:
					if (ifCount > 0) {
						error("State defined inside conditional, depth {0}", new Integer(ifCount));
					}
					doState();
					break;
				case tokNewState:
					// This is a "select" statement to indicate that a state should be included
					findState();
					break;
				case tokTerminate:
					break;
				case tokIf:
					ifCount++;
					ifLine = lineNo;
					line.setFlags(line.getFlags() | FLAG_IF);
					break;
				case tokElse:
					if (ifCount==0) {
						error("Mismatched else, last if on line {0}", new Integer(ifLine));	
					}
					// The flag is set even on a mismatched else or fi, so the skip logic still
					// sees the line.
					line.setFlags(line.getFlags() | FLAG_ELSE);
					break;
				case tokFi:
					if (ifCount <= 0) {
						error("Mismatched fi, last if on line {0}", new Integer(ifLine));	
					} else {
						ifCount--;
					}
					line.setFlags(line.getFlags() | FLAG_FI);
					break;
				case tokReport:
					break;
				case tokPrint:
				case tokError:
				case tokShow:
				case tokSet:
				case tokLogInfo:
				case tokHelp:
				case tokObservation:
					break;
				default:
					error("Unknown keyword {0}", t);
				}
			} 
			line = line.getNext();
		} // end of lines
		
		
		if (ifCount > 0)  {
			error("Missing fi, depth {0}", new Integer(ifCount));
		}

		// Check that all states have been defined
		Enumeration e = file.getStates();
		while (e.hasMoreElements()) {
			State state = (State)e.nextElement();
			if (!state.isSet()) {
				error("Undefined state {0}", state);
			} 
		}
		
		// pass1Done is set even when errors were found, so later runs go ahead with those errors
		// already counted.
		if (errorCount > 0) {
			addError("{0}: {1} parsing errors detected", new Object[] {getName(), new Integer(errorCount)});
		}
		file.setPass1Done();
	}

	/*
	 * Process the current line check that the next token is null i.e. we have reached the end of the current line
	 */
	private void checkEndOfLine() {
		// A '/' terminator is accepted only when it starts a "//" comment.
		if (tok.termChar() == '/') {
			if (!tok.checkTerminator("//")) {
				error("End of line expected - found char <{0}>", new Character(tok.termChar()));
			}
		} else {
			String imp = tok.nextToken();
			if (imp !=null) {
				error("End of line expected - found token <{0}>", imp);
			}
		}
	}

	/*
	 * Process the current line as in import
	 */
	private void doImport() {
		String imp = tok.nextToken();
		if (imp == null) {
			error("No class on import", null);
		} else if (imp.endsWith("*")) {
			error("Wildcard imports are not supported {0}", imp);
		} else if (file.findImport(imp)) {
			error("Duplicate import {0} ignored", imp);
		} else {
			file.addImport(imp);
		}
		checkEndOfLine();
	}

	/*
	 * Process the current line as in state statement
	 * Create and initialize the state
	 */
	private void doState() {
		final String name = tok.nextToken();
		if (name == null) {
			error("No name on state", null);
			return;
		}
		State state = file.findOrCreateState(name);
		if (state.getLine() != null) {
			error("State already defined {0}", name);
		} else {
			state.setLine(line);
		}
		checkEndOfLine();
	}

	/*
	 * Process the current line as in state statement and assume no body
	 * Find or create the state 
	 */
	private void findState() {
		final String imp = tok.nextToken();
		if (imp == null) {
			error("No name on newState", null);
			return;
		}
		file.findOrCreateState(imp);
	}


	/**
	 * Run the analyze request for the built-in parameters for this object i.e. the default case
	 */
	public String[] doAnalysis() {
		if (!file.isPass1Done()) {
			runPass1();
		}
		runScript(null);
		// These name=value strings are what the rules in analysisRules test; those rules read the
		// errors entry.
		String [] ret = new String[4];
		ret[0] = "lines=" + file.countLines();
		ret[1] = "endLine=" + lineNo;
		ret[2] = "errors=" + errorCount;
		ret[3] = "rc=" + rc;
		return ret;
	}

	/*
	 * Returns a single line string made from the leading comment lines of the input file,
	 * or the resource string named by a leading DBDA_ comment.
	 */
	public String getShortDescription() {
		StringBuffer desc = new StringBuffer();
		line = file.getFirstLine();
		boolean comment = true;
		// Reuses the line field that runScript walks, so this must not be called during a run.
		// Collects leading // lines until an empty comment, the first non-comment line, or 500
		// characters.
		while (comment && line != null	&& desc.length() < 500) {
			String crnt = line.getValue().trim();
			if (crnt != null&& crnt.startsWith("//")) {
				String cmt = crnt.substring(2).trim();
				if (cmt.length() == 0) {
					break;
				}
				// A DBDA_ key replaces the comment text with a resource string, e.g. "//
				// DBDA_EXAMPLE" looks up DBDA_EXAMPLE_shortDescription.
				if (cmt.startsWith("DBDA_")) {
					if (!cmt.endsWith(DBDA_SHORT_DESCRIPTION)) {
						cmt += DBDA_SHORT_DESCRIPTION;
					}
					return getString(cmt);
				}
				desc.append(cmt);
				desc.append(' ');
			} else {
				comment = false;
			}
			line = line.getNext();
		}
		return desc.toString();
	}

	/**
	 * Returns a long description of the state machine. By default, the leading comments are returned. To support a long description, add a line in the .sml to specify the long description key:...
	 *      // DBDA_EXAMPLE
	 *      // ...
	 *      
	 *      property file:
	 *      DBDA_EXAMPLE_shortDescription=brief description
	 *      DBDA_EXAMPLE_longDescription=some details
	 *  
	 * If no long description property is present the short description is returned.
	 * @return String containing a long description
	 */	
	public String getLongDescription(){
		StringBuffer desc = new StringBuffer();
		boolean comment = true;
		line = file.getFirstLine();
		while (comment && line != null) {
			String crnt = line.getValue().trim();
			if (crnt != null&& crnt.startsWith("//")) {
				String cmt = crnt.substring(2).trim();
				if (cmt.startsWith("DBDA_")) {
					// Both forms of the key map to the long one: DBDA_EXAMPLE_shortDescription and
					// DBDA_EXAMPLE both give DBDA_EXAMPLE_longDescription. Unlike the short
					// description, empty comment lines do not stop this scan and there is no
					// length limit.
					String propertyRoot = cmt;
					if (cmt.endsWith(DBDA_SHORT_DESCRIPTION)){
						propertyRoot = cmt.substring(0, (cmt.length() - DBDA_SHORT_DESCRIPTION.length()));
					}
					String propertyKey = propertyRoot + DBDA_LONG_DESCRIPTION;
					String longDesc =  getString(propertyKey);	// gets the long description, or the key itself if missing
					if (longDesc.equals(propertyKey)){	// gets short description from property file (supports properties without long description)
						longDesc = getString(propertyRoot + DBDA_SHORT_DESCRIPTION);
					}
					return longDesc;
				}
				desc.append(cmt);
				desc.append(' ');
			} else {
				comment = false;
			}
			line = line.getNext();
		}
		return desc.toString();
	}
	
	public String getVersion() {
		return "1.0.0.00";
	}

	/**
	 * Process all of the analysis requests in the state machine, producing a report.
	 * The static parsing checks are run first if not already done.
	 */
	public IAnalysisReport produceReport() {
		if (!file.isPass1Done()) {
			runPass1();
		}
		final IAnalysisReport ret = allocateReport();
		runScript(ret);
		return ret;
	}

	
	public int runScript(IAnalysisReport report) {
		close = false;
		line = file.getFirstLine();
		// Only terminate sets close; otherwise rc keeps its last value.
		while (line != null && !close) {
			String crnt = line.getValue();
			if (report != null && (outFlags & SHOW_PROGRESS) != 0) {
				report.printLiteral(crnt);
			}
			// lineNo follows the script's own numbering here, even after newState or a skip has
			// moved the position.
			lineNo = line.getLineNumber();
			tok.reset(crnt);
			String t = tok.nextToken();
			if (t== null) {
				// must be end of line
				if (tok.termChar() != '\n' && tok.termChar() != '/') {
					error("Syntax error <{0}>", new Character(tok.termChar()));
				}
			} else if (tok.termChar() == '=') {
				// If this is an assignment then ignore analysis i.e. not a state 
				doAssign(t, report);
			} else {
				switch (parseCmd(t)) {
				case tokImport:
					break;
				case tokState:
					break;
				case tokNewState:
					doNewState();
					break;
				case tokIf:
					doIf();
					break;
				case tokElse:
					doElse();
					break;
				case tokFi:
					doFi();
					break;
				case tokReport:
					doReport(report);
					break;
				case tokTerminate:
					doTerminate();
					break;
				case tokPrint:
					doPrint(report);
					break;
				case tokError:
					doError(report);
					break;
				case tokShow:
					doShow();
					break;
				case tokSet:
					doSet();
					break;
				case tokLogInfo:
					doLog(Level.INFO);
					break;
				case tokHelp:
					doHelp(report);
					break;
				case tokObservation:
					doObservation(report);
					break;
				default:
					error("Unknown keyword {0}", t);
				}
			}
			line = line.getNext();
		} // end of lines
		return rc;
	}

	/*
	 * Decode the text of a command
	 * @param cmd String containing the text of the command
	 * @return the token for the command or <code>tokNone</code> if not decoded
	 */
	private int parseCmd(String cmd) {
		for (int i = 0; i < StateMachine.cmds.length; i++) {
			// Commands may be shortened to any prefix, and the first entry in cmds wins. So "s"
			// means state rather than show or set, and "e" means else rather than error.
			if (cmds[i].startsWith(cmd)) {
				return i;
			}
		}
		return tokNone;
	}

	

	/* Process a newState statement.
	 */
	private void doNewState() {
		// A state can be entered only once per machine, because visitedStates is never cleared, so
		// jumps cannot repeat forever. Execution resumes after the state's own line, because
		// runScript advances past it.
		final String name = tok.nextToken();
		State state = file.findState(name);
		if (state == null) {
			error("State not known {0}", name);
		} else if (visitedStates.contains(name)) {
			error("State already visited {0}", name);
		} else {
			visitedStates.add(name);
			InputLine l = state.getLine();
			if (l == null) {
				error("State not defined {0}", name);
			} else {
				line = l;
			}
		}
	}

	
	private int priority(char c) {
		switch (c) {
		case ' ':
			return 0;
		case '[':
			return 5;
		case '|':
			return 3;
		case '&':
			return 2;
		case '!':
			return 1;
		case ')':
			return 6;
		case '(':
			return 4;
		default:
			error("Illegal character to if statement expression, character code <{0}>", new Integer(c));
		}
		return ERROR;
	}
	
	/*
	 * Processing for an if statement
	 * Conditions are comparisons (=, !=, <, >) of values, combined with & (And), | (Or) and ! (Not)
	 * Parentheses are used to affect the order in which the boolean sub-expressions are to be evaluated
	 * The expression is evaluated with an operator stack and a value stack.
	 * If the result is false the lines are skipped to the matching else or fi.
	 */
	private void doIf() {
		char[] opStack = new char[10];
		int opStackDepth = 0;
		boolean[] valStack = new boolean[10];
		int valStackDepth = 0;
		// The '[' sentinel is pushed first and only a ')' can pop it. The loop therefore ends only
		// when a ')' with no '(' of its own on this line closes the whole condition.
		char t1 = '[';
		boolean debug = false;
		boolean abort = false;
		
		do {
			String var = null;
			if (t1 == ' ') {
				var = tok.nextToken();
				t1 = tok.termChar();
			}
			if (var == null) {
				if (t1 != '(') {
					// Apply the stacked operators of lower priority
					while (opStackDepth > 0 && priority(t1) > priority(opStack[opStackDepth-1])) {
						opStackDepth--;
						switch (opStack[opStackDepth]) {
						case '&':
							if (valStackDepth < 2) {
								error("Internal error for <&> valstack depth {0}", new Integer(valStackDepth));
								abort = true;
								// The operator is dropped and popping goes on; abort then ends
								// evaluation and the if is treated as false.
								continue;
							}
							valStack[valStackDepth-2] = valStack[valStackDepth-2] && valStack[valStackDepth-1];
							valStackDepth--;
							break;
						case '|':
							if (valStackDepth < 2) {
								error("Internal error for <|> valstack depth {0}", new Integer(valStackDepth));
								abort = true;
								continue;
							}
							valStack[valStackDepth-2] = valStack[valStackDepth-2] || valStack[valStackDepth-1];
							valStackDepth--;
							break;
						case '!':
							if (valStackDepth < 1) {
								error("Internal error for <!> valstack depth {0}", new Integer(valStackDepth));
								abort = true;
								continue;
							}
							valStack[valStackDepth-1] = !valStack[valStackDepth-1];
							break;
						case '[':
							// Popping the sentinel closes the whole condition, so it must be
							// reached by ')' and must leave the operator stack empty.
							if (t1 != ')') {
								error("Mismatched parenthesis <{0}>", new Character(t1));
								abort = true;
							}
							t1 = ' ';
							if (opStackDepth > 0) {
								error("Internal error opstack depth {0}", new Integer(opStackDepth));
								abort = true;
							}
							break;
						case '(':
							if (t1 != ')') {
								error("Mismatched parenthesis <{0}>", new Character(t1));
								abort = true;
							}
							t1 = ' ';
							break;
						default:
							break;
						}
					}
				}
				if (t1 == '\n') {
					error("Unexpected end of line, valstack depth {0}", new Integer(valStackDepth));
					abort = true;
					t1 = ' ';
				}
				if (t1 != ' ') {
					if (opStackDepth >= opStack.length) {
						error("Internal error opstack overflow depth {0}", new Integer(opStackDepth));
						abort = true;
					} else {
						opStack[opStackDepth++] = t1;
					}
				}
				t1 = ' ';
			} else {
				final int val1 = getValue(var);
				// After a variable, '!' can only be the first half of "!=", so the next character
				// must be '=' with no token in between.
				if (t1 == '!') {
					String skip = tok.nextToken();
					if (skip != null || tok.termChar() != '=') {
						error("Syntax error - expected != not !{0}", new Character(tok.termChar()));
						abort = true;
					}
				}
				String var2 = tok.nextToken();
				// Accepts "==" as well as "=" by skipping the empty token between the two '='
				// characters.
				if (var2 == null && t1 == '=' && tok.termChar() == '=') {
					var2 = tok.nextToken();
				}
				if (var2 == null) {
					error("Missing variable", null);
					abort = true;
					break;
				}

				final int val2 = getValue(var2);
				boolean answer = false;
				if (t1 == '=') {
					answer = val1 == val2;
				} else if (t1 == '!') {
					answer = val1 != val2;
				} else if (t1 == '<') {
						answer = val1 < val2;
				} else if (t1 == '>') {
					answer = val1 > val2;
				} else {
					error("Incorrect operator, character code {0}", new Integer(t1));
					abort = true;
				}				if (valStackDepth >= valStack.length) {
					error("Internal error valstack overflow depth {0}", new Integer(valStackDepth));
					abort = true;
				} else {
					valStack[valStackDepth++] = answer;
				}
				
				t1 = tok.termChar();
			}
		} while (opStackDepth > 0 && ! abort);
		
		checkEndOfLine();
		// Without errors, valStack[0] holds the fully reduced condition. Any error also skips the
		// body, as though the condition were false.
		if (abort || !valStack[0]) {
			skipToElseOrFi();
		}
	}



	/*
	 * Process either a state name or a variable name and return its value
	 * @param val String naming a state or a variable
	 * @return value of the state or of the variable 
	 */
	private int getValue(String val) {
		// A negative result from getState is taken as "not a state", so state names shadow
		// variables. An unknown name is reported and its negative value is still returned and
		// compared.
		int rc = getState(val);
		if (rc < 0) {
			Variable variable = (Variable)variables.get(val);
			if (variable == null) {
				error("Unknown variable <{0}>", val);
			} else {
				rc = variable.getValue();
			}
		}
		return rc;
	}


	private void doElse() {
		checkEndOfLine();
		skipToFi();
	}

	private void doFi() {
		checkEndOfLine();
	}

	/**
	 * Relies on the FLAG_ bits set by runPass1. A nested if raises the depth before its own line
	 * is tested, and its fi lowers it afterwards, so only an else or fi at this depth stops the
	 * scan. The scan leaves line on that else or fi and runScript then moves past it, so the else
	 * body runs without doElse being called.
	 */
	private void skipToElseOrFi() {
		int nest = 0;
		boolean found = false;
		// With no matching line the scan stops on the last line, so the rest of the script is
		// skipped.
		while (line != null && line.getNext() != null && !found) {
			line = line.getNext();
			if ((line.getFlags() & FLAG_IF) != 0) {
				nest++;
			}
			if (nest == 0) {
				if ((line.getFlags() & FLAG_ELSE) != 0) {
					found = true;
				}
				if ((line.getFlags() & FLAG_FI) != 0) {
					found = true;
				}
			}
			if ((line.getFlags() & FLAG_FI) != 0) {
				nest--;
			}
		}
	}

	/**
	 * Reached from an else whose if branch has just run. Skips to the matching fi, and reports
	 * another else found at the same depth.
	 */
	private void skipToFi() {
		int nest = 0;
		boolean found = false;
		while (line != null && line.getNext() != null && !found) {
			line = line.getNext();
			if ((line.getFlags() & FLAG_IF) != 0) {
				nest++;
			}
			if (nest == 0) {
				if ((line.getFlags() & FLAG_ELSE) != 0) {
					error("Mismatched else", null);
				}
				if ((line.getFlags() & FLAG_FI) != 0) {
					found = true;
				}
			}
			if ((line.getFlags() & FLAG_FI) != 0) {
				nest--;
			}
		}
	}

	/**
	 * Returns the next token. When the value starts with a quote, it returns the trimmed rest of
	 * the line up to the next matching quote; with no closing quote the whole rest is kept.
	 */
	private String getString() {
		String ret = tok.nextToken();
		char ch = tok.termChar();
		if (ret == null && (ch == '\"' || ch == '\'')) {
			ret = tok.getRestOfLine().trim();
			int quote = ret.indexOf(ch);		
			if (quote >= 0) {
				ret = ret.substring(0, quote);
			}
		}
		return ret;
	}

	/*
	 * Process an assignment statement
	 * i.e. x=analyzer:ruleset
	 */
	private void doAssign(final String name, IAnalysisReport report) {
		String analyzer = tok.nextToken();
		// Expected form is name=analyzer:rule. If expanding through the imports fails, the error
		// is logged and the unexpanded name is still run.
		if (tok.termChar() ==':') {
			String rule = getString();
			int ret;
			try {
				analyzer = file.expandAnalyzer(analyzer);
			} catch (AnalyzerException e) {
				error("Exception {0}", e);
			}
			ret = runAnalyzer(analyzer, rule, report);
			// A variable is created on its first assignment and overwritten by later ones.
			Variable v = (Variable)variables.get(name);
			if (v == null) {
				v = createVariable(name);
			}
			v.setValue(ret);
			if (report != null && (outFlags & SHOW_ASSIGN) != 0) {
				report.printLiteral(name + " = " + getStateString(ret));
			}
		} else {
			error("Missing colon after analyzer name", null);
		}
		checkEndOfLine();
	}
	

	/*
	 * Process a report statement
	 * i.e. report analyzer or report analyzer:ruleset
	 */
	private void doReport(IAnalysisReport report) {
		IAnalysisReport ret = null;
		String analyzer = tok.nextToken();
		try {
			// Expansion does not move the tokenizer, so the termChar test below still sees what
			// ended the analyzer name.
			analyzer = file.expandAnalyzer(analyzer);
		} catch (AnalyzerException e) {
			error("Exception {0}", e);
		}
		if (tok.termChar() == ':') {
			String rule = getString();
			ret = runReport(analyzer, rule);
		} else {
			ret = runReport(analyzer);
		}
		// The nested report gets its own heading only while "show reports" is on.
		if (report != null && ret != null) {
			if ((outFlags & SHOW_REPORTS) != 0) {
				report.printReport("Output of " + analyzer, ret, "TAG_MAJORHEADING");
			} else {
				report.printReport(ret);
			}
		}
		checkEndOfLine();
	}

	/*
	 * Process a help statement
	 * i.e. help analyzername
	 * Finds the template for the identified tool and prints its documentation
	 */
	private void doHelp(IAnalysisReport report) {
		String analyzer = tok.nextToken();
		try {
			analyzer = file.expandAnalyzer(analyzer);
			IAnalyzerBase anl = ((AnalyzerContext)getContext()).loadAnalyzerTemplate(analyzer);
			if (anl != null) {
				String ret = anl.getLongDescription();
				if (report != null && ret != null) {
					report.startSection("Analyzer help");
					if (anl.isPrimaryAnalyzer()){
						report.printField("Analyzer", analyzer);
					} else {
						report.printField("Non-primary analyzer", analyzer);
					}
					// Splits on each \n or \r alone, so CRLF text also yields an empty line
					// between them, e.g. "a\r\nb" prints "a", "" and "b".
					String [] lines = ret.split("[\n\r]");
					for (int i = 0; i < lines.length; i++) {
						report.printLiteral(lines[i]);
					}
					report.endSection();
				}
			} else {
				error("Missing analyzer: {0}", analyzer);
			}
		} catch (Exception e) {
			error("Exception {0}", e);
		}
		checkEndOfLine();
	}
	
	/*
	 * Process a print request 
	 */
	private void doPrint(IAnalysisReport report) {
		String s = tok.getRestOfLine();
		if (report != null) {
			report.printLiteral(s);
			report.printLiteral(" ");	// Insert a space to flag the end of an input line
		} else {
			getContext().outputMessage(s);
		}
	}

	/*
	 * Process a log request 
	 */
	private void doLog(Level logLevel) {
		String s = tok.getRestOfLine();
		getContext().getLogger().log(
				logLevel,
				s
		);
	}
	
	/*
	 * Process an error request (i.e a request that increments the error count) for the whole analysis 
	 */
	private void doError(IAnalysisReport report) {
		String s = tok.getRestOfLine();
		if (report != null) {
			report.printLiteral("Error " + s);
			report.printLiteral(" ");	// Insert a space to flag the end of an input line
		}
		addError(s);
	}

	/*
	 * Process an observation request 
	 */
	private void doObservation(IAnalysisReport report) {
		String s = tok.getRestOfLine();
		if (report != null) {
			report.printLiteral("Observation " + s);
			report.printLiteral(" ");	// Insert a space to flag the end of an input line
		}
		logMessage(IMessageLogger.LEVEL_DBDA_OBSERVATION_HIGH, s, null);
	}
	

	
	/*
	 * Create and save a variable of the given name
	 * @param name String containing name of the variable
	 * @return Object representing the variable 
	 */
	private Variable createVariable(String name) {
		Variable variable = new Variable(name);
		variables.put(name, variable);
		return variable;
	}

	/*
	 * Runs an analysis by invoking the "doAnalysis" method of the supplied analyzer name using the specified rule set
	 * @param analyzer String containing the name to use for the analyzer
	 * @param rule Name of the rule set to use
	 * @param report IAnalysisReport used to output information about the analysis
	 * @return The return code generated by the rule set
	 */
	private int runAnalyzer(String analyzer, String rule, IAnalysisReport report) {
		String[] ret = getContext().doAnalysis(analyzer);		
		if (ret != null && report != null && (outFlags & SHOW_ANALYSIS) != 0) {
			report.startSection("Response from " + analyzer);
			for (int i = 0; i < ret.length; i++) {
				report.printLiteral(ret[i]);
			}
			report.endSection();
		}		
		int rc = getContext().analyzeResponse(analyzer, ret, rule);
		return rc;
	}

	/*
	 * Runs an analysis by invoking the "doAnalysis" method of the supplied analyzer name using the specified rule set
	 * and produces the report for it
	 * @param analyzer String containing the name to use for the analyzer
	 * @param rule Name of the rule set to use
	 * @return The report produced by the analyzer
	 */
	private IAnalysisReport runReport(String analyzer, String rule) {
		String[] ret = getContext().doAnalysis(analyzer);		
		int rc = getContext().analyzeResponse(analyzer, ret, rule);
		IAnalysisReport report = getContext().produceReport(analyzer, ret, rule, rc);
		return report;
	}



	/*
	 * Runs an analysis by invoking the "produceReport" method of the supplied analyzer name
	 * @param analyzer String containing the name to use for the analyzer
	 * @return The report produced by the analyzer
	 */
	private IAnalysisReport runReport(String analyzer) {
		IAnalysisReport report = getContext().produceReport(analyzer);		
		return report;
	}



	private void doTerminate() {
		// The value is looked up with getState; without one the return code is 0. Setting close
		// stops runScript after this line.
		if (tok.hasMoreTokens()) {
			String retval = tok.nextToken();
			rc = getState(retval);
		} else {
			rc = 0;
		}
		close = true;
		checkEndOfLine();
	}

	
	private void doShow() {
		if (tok.hasMoreTokens()) {
			String token = tok.nextToken();
			// "all" sets every bit and "none" clears them all; the other options add one bit each,
			// and a bare show changes nothing.
			if (token.equals("all")) {
				outFlags = 0xffffffff;
			} else if (token.equals("analysis")) {
				outFlags |= SHOW_ANALYSIS;
			} else if (token.equals("reports")) {
				outFlags |= SHOW_REPORTS;
			} else if (token.equals("progress")) {
				outFlags |= SHOW_PROGRESS;
			} else if (token.equals("assign")) {
				outFlags |= SHOW_ASSIGN;
			} else if (token.equals("none")) {
				outFlags = 0;
			} else {
				error("Unexpected show option {0}", token);
			}
		}
		checkEndOfLine();
	}

	/*
	 * Process an assignment to a field
	 */
	private void doSet() {
		String  analyzer = tok.nextToken();
		String field;
		String value;

		if (tok.termChar() == ':') {
			field = tok.nextToken();
			if (field == null) {
				error("Missing field name", null);
				return;
			}
			if (tok.termChar() == '=') {
				value = getString();
				if (value == null) {
					error("Missing field value", null);
					return;
				}
			} else {
				error("Missing = after field name", null);
				return;
			}
		} else {
			error("Missing colon after analyzer name", null);
			return;
		}
		try {
			analyzer = file.expandAnalyzer(analyzer);

			// The field name becomes a setter name, e.g. field threshold gives setThreshold. The
			// first public one-argument method with that name is used. Only String, int and float
			// parameters are converted; a bad number or another type ends in the catch below.
			String method = "set" + Character.toUpperCase(field.charAt(0)) + field.substring(1);
			IAnalyzerBase an = getContext().loadAnalyzer(analyzer);
			if (an != null) {
				boolean done = false;
				Method [] mets = an.getClass().getMethods();
				if (mets !=null ) {
					for (int i = 0; !done && i < mets.length; i++) {
						Class [] parms = mets[i].getParameterTypes();
						if (parms != null && parms.length == 1) {
							if (mets[i].getName().equals(method)) {
								final Object [] args = new Object[1];
								if (parms[0] == String.class) {
									args[0] = value;
								} else if (parms[0] == Integer.TYPE) {
									args[0] = new Integer(Integer.parseInt(value));
								} else if (parms[0] == Float.TYPE) {
									args[0] = new Float(Float.parseFloat(value));
								} else {
									throw new AnalyzerException("Unsupported parameter type {0} for analyzer {1} {2} method", new Object[]{parms[0].getName(), analyzer, method});
								}
								mets[i].invoke(an, args);
								done = true;
							}
						}
					}
				}
				if (!done) {
					error("Analyzer {0} does not have a setXxxx method", analyzer);
					}
				} else {
					error("Missing analyzer: {0}", analyzer);
				}		
		} catch (Exception e) {
			error("Exception {0}", e);
		}
	}
	
	/*
	 * Process a detected error
	 */
	private void error(String msg, Object detail) {
		logMessage(IMessageLogger.LEVEL_DBDA_TOOL_MINOR, msg, detail, null);
		if (detail instanceof Throwable) {
			logExceptionMessage("Exception", (Throwable)detail, null);
		}
		// The line is split at the tokenizer position, e.g. "set x" at position 3 shows "set"
		// before the marker and " x" after it.
		if (line != null) {
			logMessage(IMessageLogger.LEVEL_DBDA_TOOL_MINOR, "Error found at line {0} offset {1} : {2}", new Object[]{new Integer(line.getLineNumber()), new Integer(tok.currentPosition()), line}, null);
			final String lineVal = line.toString();
			logMessage(IMessageLogger.LEVEL_DBDA_TOOL_MINOR, "Error located near <#### in this line: {0}<####{1}", new Object[]{lineVal.substring(0, tok.currentPosition()), lineVal.substring(tok.currentPosition())}, null);
		}
		// errorCount is never reset, so it accumulates across pass 1 and every run; doAnalysis
		// reports it as errors=.
		errorCount++;
	}

	/**
	 * Determine the name to use for the resourceBundle.
	 * This supports a property file with the same name as the script file.
	 * Also see getLongDescription
	 * @return String containing name of the state machine script file (e.g. sample.sml => sample)
	 */
	public
	String getResourceBundleName() {
		// Only the extension is cut from the full name, so any directory part stays, e.g.
		// scripts/sample.sml gives scripts/sample.
		String resource = file.getName();
		int index = resource.lastIndexOf('.');
		if (index < 0) {
			return resource;
		} else {
			return resource.substring(0, index);
		}		
	}
}
