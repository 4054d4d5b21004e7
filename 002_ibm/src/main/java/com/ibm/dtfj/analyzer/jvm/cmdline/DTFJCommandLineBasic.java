package com.ibm.dtfj.analyzer.jvm.cmdline;

import com.ibm.dtfj.analyzer.base.AnalyzerBase;
import com.ibm.dtfj.analyzer.ext.IAnalyze;
import com.ibm.dtfj.analyzer.util.SimpleVector;
import com.ibm.dtfj.analyzer.util.UnexpectedNullException;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.ImageProcess;

/**
 * Extract parameters from the command line.
 * Reports selected JVM options, the main class, the process id and
 * signal information for the current process.
 */
public class DTFJCommandLineBasic extends AnalyzerBase implements IAnalyze {
	private static String[] defaultRule = new String[] {"class \t\t!?\tFATAL"};
	private static String[] isJITRunning = new String[] {
		"-Xint \t\t?\tFALSE",
		"-Xaot \t\t?\tFALSE",
		"-Xnojit\t?\tFALSE",
		"class \t\t?\tTRUE",
		"class \t\t!?\tTRUE"
	};
	public DTFJCommandLineBasic(){
		defineRule("default", defaultRule);
		defineRule("is_JIT_Running", isJITRunning);
	}
	@Override
	public String[] doAnalysis() {
		String[] ret = null;
		ret = showCommandLine(getContext().getCurrentProcess());
		return ret;
	}
	/**
	 * Returns the short description for the module
	 * @return		the context-specific short description
	 */
	@Override
	public String getShortDescription() {
		return getString("DBDA_DTFJCommandLineBasic_shortDescription");
	}
	/**
	 * Returns the module's version
	 */
	@Override
	public String getVersion() {
		return "1.0.0.00";
	}
	
	// Constants describing the states of the FSA
	private final int STATE_NONE = 0;
	private final int STATE_BASE = 1;
	private final int STATE_TOKEN = 2;
	private final int STATE_QUOTE = 3;
	private final int STATE_DQUOTE = 4;
	private final int STATE_SKIP = 5;
	private final String[] parms = {"-Xnojit", "-Xint", "-Xnoaot", "-Xverbosegclog:", "-verbose:", "-agentlib:", "-agentpath:", "-javaagent:"};
	/**
	 * Parse the command line parameter, splitting the text into individual
	 * options.
	 * @param cmd		the command line text to be parsed
	 * @param ret		an array of Strings to contain the results of this parsing
	 */
	private String[] parseCommand(String cmd, String[] ret) {
		if (cmd == null) {
			UnexpectedNullException e = new UnexpectedNullException();
			handleError("getCommandLine returned null", e);
			return new String[0];
		}
		// Use a simple finite state automaton to parse this
		int state = STATE_NONE;
		int start = -1;
		boolean before = true;
		// The loop ends once the first token not starting with '-' has been taken as the main
		// class, so application arguments after it are never scanned.
		for (int i=0; i<cmd.length() && before; i++) {
			char ch = cmd.charAt(i);
			switch (state) {
				case STATE_NONE:
					// The first token, up to the first space, is always skipped and never
					// reported.
					if (ch == ' ') {
						state = STATE_BASE;
					}
					break;
				case STATE_BASE:
					if (ch != ' ') {
						start = i;
						state = STATE_TOKEN;
						// Quote characters start a quoted run in which spaces do not end the
						// token; the quotes stay in the token text.
						if (ch == '\'') {
							state = STATE_QUOTE;
						} else if (ch == '"') {
							state = STATE_DQUOTE;
						}
					}
					break;
				case STATE_TOKEN:
					if (ch == '\'') {
						state = STATE_QUOTE;
					} else if (ch == '"') {
						state = STATE_DQUOTE;
					} else if (ch == ' ') {
						// show this
						String parm = cmd.substring(start, i);
						// After -cp or -classpath, start is not moved, so the next token is read
						// as "-cp <path>". It begins with '-' and so is never taken as the main
						// class.
						if (parm.equals("-cp") || parm.equals("-classpath")) {
							state = STATE_SKIP;
						} else {
							// check if it is a class
							if (parm.charAt(0) == '-') {
								// find the actual thing
								for (int j=0; j<parms.length; j++) {
									// Options ending in ':' match by prefix and are reported with
									// '=' in place of the colon, e.g. "-verbose:gc" becomes
									// "-verbose=gc" and a bare "-verbose:" becomes "-verbose".
									// Other entries must match exactly, and unlisted options are
									// dropped.
									if (parms[j].endsWith(":") && parm.startsWith(parms[j])) {
										int split = parm.indexOf(':');
										String temp = parm.substring(0, split);
										if (split+1 < parm.length()) {
											temp += '=' + parm.substring(split+1);
										}
										ret = SimpleVector.addStringItem(ret, temp);
										break;
									} else if (parm.equals(parms[j])) {
										ret = SimpleVector.addStringItem(ret, parm);
										break;
									}
								}
							} else {
								if (before) {
									ret = SimpleVector.addStringItem(ret, "class=" + parm);
								}
								before = false;
							}
							state = STATE_BASE;
						}
					}
					break;
				case STATE_QUOTE:
					if (ch == '\'') {
						state = STATE_TOKEN;
					}
					break;
				case STATE_DQUOTE:
					if (ch == '"') {
						state = STATE_TOKEN;
					}
					break;
				case STATE_SKIP:
					if (ch != ' ') {
						state = STATE_TOKEN;
						if (ch == '\'') {
							state = STATE_QUOTE;
						} else if (ch == '"') {
							state = STATE_DQUOTE;
						}
					}
					break;
			}
		}
		// EOL
		if (state == STATE_TOKEN && before) {
			String parm = cmd.substring(start);
			if (parm.charAt(0) != '-') {
				ret = SimpleVector.addStringItem(ret, "class=" + parm);
			}
		}
		return ret;
	}
	/**
	 * Takes the command line text from the supplied process and searches for specific text
	 * and then displays this information in a required format.
	 * @param proc	the process to be analyzed
	 * @return		the findings from this analysis in an array of Strings
	 */
	private String[] showCommandLine(ImageProcess proc) {
		// Each section below has its own try, so a failure in one still lets later sections add
		// their results.
		String[] ret = new String[0];
		// Main name
		try {
			
			String line = proc.getCommandLine();		
			ret = parseCommand(line, ret);
		} catch (DTFJException e) {
			handleError("no command line", e);
		} catch (NullPointerException e){
			handleError("NullPointerException thrown in parseCommand", e);
		}
		// PID
		try {
			String pid = proc.getID();		
			if (pid == null) {
				UnexpectedNullException e = new UnexpectedNullException();
				handleError("getID returned null", e);
			}
			// A null ID is still added, as "pid=null", after the error is logged.
			ret = SimpleVector.addStringItem(ret, "pid=" + pid);
		} catch (DTFJException e) {
			handleError("no PID", e);
		} catch (NullPointerException e){
			handleError("NullPointerException thrown in getID", e);
		}
		// signal information
		try {
			int sigNo = proc.getSignalNumber();
			String sigName = proc.getSignalName();

			if (sigName == null) {
				UnexpectedNullException e = new UnexpectedNullException();
				handleError("getSignalName returned null", e);
			}
			
			// A signal number of 0 means no signal, so neither the name nor the number is
			// reported.
			if (sigNo != 0) {
				ret = SimpleVector.addStringItem(ret, "sigName=" + sigName);
				ret = SimpleVector.addStringItem(ret, "sigNo=" + sigNo);
			}	
		} catch (DTFJException e) {
			handleError("no signal information", e);
		} catch (NullPointerException e){
			handleError("NullPointerException thrown in getSignalName", e);
		}
		return ret;
	}
}
