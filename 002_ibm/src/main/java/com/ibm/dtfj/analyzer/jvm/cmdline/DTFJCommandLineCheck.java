package com.ibm.dtfj.analyzer.jvm.cmdline;

import com.ibm.dtfj.analyzer.base.AnalyzerBase;
import com.ibm.dtfj.analyzer.ext.IAnalyze;
import com.ibm.dtfj.analyzer.util.SimpleVector;
import com.ibm.dtfj.analyzer.util.UnexpectedNullException;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.ImageProcess;

import java.util.StringTokenizer;

/**
 * Extract the values used for check options in the command line.
 * The output is a list of the text following each check option.
 */
public class DTFJCommandLineCheck extends AnalyzerBase implements IAnalyze {
	@Override
	public String getShortDescription() {
		return getString("DBDA_DTFJCommandLineCheck_shortDescription");
	}
	@Override
	public String getVersion() {
		return "1.0.0.00";
	}
	private static String[] isCheckJNISet = new String[] {
		"jni\t? \tTRUE",
		"jni\t!?\tFALSE"
	};
	private static String[] isCheckNABoundsSet = new String[] {
		"nabounds\t? \tTRUE",
		"nabounds\t!?\tFALSE",
	};
	public DTFJCommandLineCheck() {
		defineRule("is_CheckJNI_Set", isCheckJNISet);
		defineRule("is_CheckNABounds_Set", isCheckNABoundsSet);
	}
	/**
	 * Takes the command line text from the supplied process and searches for Check options and then displays this information in a required format.
	 * @return		the new analysis for this module
	 */
	@Override
	public String[] doAnalysis() {
		String[] ret = showCheckSettings(getContext().getCurrentProcess());
		return ret;
	}

	/**
	 * Takes the command line from the supplied process and searches for
	 * Check options and then displays this information in a required format
	 * @param image		the process being analyzed
	 * @return				the results of the analysis
	 */
	private String[] showCheckSettings(ImageProcess image) {
		String[] ret = new String[0];
		// Get command line text
		try {
			ret = findCheckOptions(image.getCommandLine(), ret);
		} catch (DTFJException e) {
			handleError("Problem getting command line", e);			
		} catch (NullPointerException e) {
			handleError("NullPointerException thrown in getCommandLine", e);			
		}
		return ret;
	}

	/**
	 * Parses the provided command line for text signifying a Check option
	 * and if found adds to the output.
	 * @param cmd	the command line text
	 * @param ret	the results so far
	 * @return			the results of the analysis
	 */
	private String[] findCheckOptions(String cmd, String[] ret) {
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
			// The match is case-insensitive and only finds tokens that begin with "check", so
			// "-Xcheck:..." is not matched.
			if (token.toLowerCase().startsWith("check")) { //$NON-NLS-1$
				// substring(6) drops "check" plus the separator after it, e.g. "-check:jni Main" gives
				// "jni Main", and the value ends at the first blank: "jni". The value is also echoed
				// to standard output.
				// A plain "-check" with no separator has no value text.
				boolean plain = token.length() == 5 || Character.isWhitespace(token.charAt(5));
				String value = plain ? "" : token.substring(6);
				ret = SimpleVector.addStringItem(ret, value.split(" ")[0]);
				System.out.println("Check option=" + value);
			}
		}
		return ret;
	}

}
