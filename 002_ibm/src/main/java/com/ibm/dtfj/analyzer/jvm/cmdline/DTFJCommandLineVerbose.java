package com.ibm.dtfj.analyzer.jvm.cmdline;

import com.ibm.dtfj.analyzer.base.AnalyzerBase;
import com.ibm.dtfj.analyzer.ext.IAnalyze;
import com.ibm.dtfj.analyzer.util.SimpleVector;
import com.ibm.dtfj.analyzer.util.UnexpectedNullException;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.ImageProcess;

import java.util.StringTokenizer;

/**
 * Extract the values used for -verbose in the command line.
 * The output is a list of the text following each -verbose option.
 */
public class DTFJCommandLineVerbose extends AnalyzerBase implements IAnalyze {
	@Override
	public String getShortDescription() {
		return getString("DBDA_DTFJCommandLineVerbose_shortDescription");
	}
	@Override
	public String getVersion() {
		return "1.0.0.00";
	}
	private static String[] isVerboseClassSet = new String[] {
		"class\t? \tTRUE",
		"class\t!?\tFALSE"
	};
	private static String[] isVerboseDynloadSet = new String[] {
		"dynload\t? \tTRUE",
		"dynload\t!?\tFALSE"
	};
	private static String[] isVerboseGCSet = new String[] {
		"gc\t\t? \tTRUE",
		"gc\t\t!?\tFALSE"	
	};
	private static String[] isVerboseJNISet = new String[] {
		"jni\t? \tTRUE",
		"jni\t!?\tFALSE"
	};
	private static String[] isVerboseSizesSet = new String[] {
		"sizes\t? \tTRUE",
		"sizes\t!?\tFALSE"
	};
	private static String[] isVerboseStackSet = new String[] {
		"stack\t? \tTRUE",
		"stack\t!?\tFALSE"
	};
	public DTFJCommandLineVerbose() {
		defineRule("is_VerboseClass_Set", isVerboseClassSet);
		defineRule("is_VerboseDynload_Set", isVerboseDynloadSet);
		defineRule("is_VerboseGC_Set", isVerboseGCSet);
		defineRule("is_VerboseJNI_Set", isVerboseJNISet);
		defineRule("is_VerboseSizes_Set", isVerboseSizesSet);
		defineRule("is_VerboseStack_Set", isVerboseStackSet);
	}
	/**
	 * Takes the command line text from the supplied process and searches for verbose options and then displays this information in a required format.
	 * @return		the new analysis for this module
	 */
	@Override
	public String[] doAnalysis() {
		String[] ret = showVerboseSettings(getContext().getCurrentProcess());
		return ret;
	}

	/**
	 * Takes the command line from the supplied process and searches for
	 * verbose options and then displays this information in a required format
	 * @param image		the process being analyzed
	 * @return				the results of the analysis
	 */
	private String[] showVerboseSettings(ImageProcess image) {
		String[] ret = new String[0];
		// Get command line text
		try {
			ret = findVerboseOptions(image.getCommandLine(), ret);
		} catch (DTFJException e) {
			handleError("Problem getting command line", e);			
		} catch (NullPointerException e) {
			handleError("NullPointerException thrown in getCommandLine", e);			
		}
		return ret;
	}

	/**
	 * Parses the provided command line for text signifying a verbose option
	 * and if found adds to the output.
	 * @param cmd	the command line text
	 * @param ret	the results so far
	 * @return			the results of the analysis
	 */
	private String[] findVerboseOptions(String cmd, String[] ret) {
		// A null command line discards any results passed in and returns an empty array.
		if (cmd == null) {
			UnexpectedNullException e = new UnexpectedNullException();
			handleError("getCommandLine returned null", e);
			return new String[0];
		}
		// Every '-' starts a new token, including hyphens inside option values. Tokens keep their
		// trailing spaces.
		StringTokenizer st = new StringTokenizer(cmd, "-"); //$NON-NLS-1$
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			// The match is case-insensitive and only finds tokens that begin with "verbose", so
			// "-Xverbosegclog:..." is not matched.
			if (token.toLowerCase().startsWith("verbose")) { //$NON-NLS-1$
				// substring(8) drops "verbose" plus the separator after it, e.g. "-verbose:gc -cp"
				// gives "gc ", and the value ends at the first blank: "gc". The value is also echoed
				// to standard output.
				// A plain "-verbose" with no separator has no value text.
				boolean plain = token.length() == 7 || Character.isWhitespace(token.charAt(7));
				String value = plain ? "" : token.substring(8);
				ret = SimpleVector.addStringItem(ret, value.split(" ")[0]);
				System.out.println("Verbose option=" + value);
			}
		}
		return ret;
	}

}
