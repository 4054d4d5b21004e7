/*
 * Records each logged message or exception in four ways. It formats the text, passes it to the
 * Logger from getLogger when there is one, writes it to an IAnalysisReport when one is given, and
 * appends a level/message pair to a shared history. It also adds one to a problem counter. The
 * exception overload picks the counter by the throwable's type, and the parameter overload picks
 * it by level range. getMessages later filters the history by an inclusive level range,
 * printReportStatistics prints the non-zero counters, and copyInto merges both history and
 * counters into another logger.
 */
package com.ibm.dtfj.analyzer.internal;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IMessageLogger;
import com.ibm.dtfj.analyzer.internal.interfaces.IAnalysisReportMessages;
import com.ibm.dtfj.analyzer.util.AnalyzerException;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;
import com.ibm.dtfj.analyzer.util.NotImplementedException;
import com.ibm.dtfj.analyzer.util.TranslatableMessageLogger;
import com.ibm.dtfj.analyzer.util.UnexpectedNullException;
import com.ibm.dtfj.image.CorruptData;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;

import java.text.ChoiceFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * TranslatableMessageLogger which logs messages to a Logger while keeping an internal
 * log history and maintaining statistics on what was logged.
 * 
 * This class also implements the IMessageLogger interface required by IAnalyzerContext.
 *
 */
public abstract class MessageLogger extends TranslatableMessageLogger implements IMessageLogger {

	/* Count of occurances of different message types/levels/categories, etc. */
	private class Statistics {
		/**
		 * Counters that the logTranslatedMessage overloads raise, at most one per call.
		 * notImplemented, unexpectedException and majorErrors are only reported together, as
		 * "Major problems".
		 */
		int unavailable = 0; 
		int corruptData = 0;
		int notImplemented = 0;
		int unexpectedException = 0;
		int unexpectedNull = 0;
		int thrownNPE = 0;
		int dumpMinor = 0;
		int toolMinor = 0;
		int majorErrors = 0;
		
		/**
		 * Prints one field per non-zero counter and returns true if any problem was counted. When
		 * every counter is zero it prints nothing and returns false.
		 */
		boolean printErrorSummary(IAnalysisReport out) {
			/* Only print required counts of problems */
			if (unavailable > 0) {
				out.printField("Data items unavailable          ", unavailable);
			}
			if (unexpectedNull > 0) {
				out.printField("Data items unexpected null      ", unexpectedNull);
			}
			if (corruptData > 0) {
				out.printField("Data items corrupted            ", corruptData);
			}
			if (thrownNPE > 0) {
				out.printField("Data items unexpected NPE       ", thrownNPE);
			}
			if (toolMinor > 0) {
				out.printField("Other minor tool problems       ", toolMinor);
			}
			if (dumpMinor > 0) {
				out.printField("Other minor dump problems       ", dumpMinor);
			}
			// For example, majorErrors 1, notImplemented 2 and unexpectedException 0 print a
			// single "Major problems" field of 3.
			int others = majorErrors + notImplemented + unexpectedException;
			if (others > 0) {
				out.printField("Major problems                  ", others);
			}
			return unavailable + unexpectedNull + corruptData + thrownNPE + toolMinor + dumpMinor + others > 0;
		}		
		
		/** Add counts from s into this structure. */
		void addAll(Statistics s) {
			// Sums field by field and leaves s unchanged.
			unavailable += s.unavailable;
			corruptData += s.corruptData;
			notImplemented += s.notImplemented;
			unexpectedException += s.unexpectedException;
			unexpectedNull += s.unexpectedNull;
			thrownNPE += s.thrownNPE;
			dumpMinor += s.dumpMinor;
			toolMinor += s.toolMinor;
			majorErrors += s.majorErrors;			
		}
	}
	
	/** Counts of messages/exceptions logged for Level and error type */
	private Statistics statistics = new Statistics();

	/** A logged message together with its level. */
	private static class logEntry {
		final Level level;
		final String message;
		logEntry(Level l, String m) {
			level = l;
			message = m;
		}
	}
	
	/** Keep the exact history of log entries. Synchronized because Vector. */
	private final Vector logHistory = new Vector();
	
	/**
	 * Appends this history after the target's existing entries and adds these counters to the
	 * target's. Calling it twice adds everything twice.
	 */
	protected void copyInto(MessageLogger target) {
		target.logHistory.addAll(logHistory);
		target.statistics.addAll(statistics);
	}
	
	/** 
	 * For SummaryAnalyzer find out how many unexpected nulls happened
	 */
	public int getTotalUnexpectedNulls() {
		return statistics.unexpectedNull;
	}
	
	/** 
	 * For SummaryAnalyzer find out how many NullPointerExceptions were thrown
	 */
	public int getTotalThrownNPE() {
		return statistics.thrownNPE;
	}

	/**
	 * A null exc falls through to the parameter overload with no parameters. Otherwise a short
	 * description is built, the throwable is classified by type, and the result is logged,
	 * reported and recorded in the history.
	 */
	public void logTranslatedMessage(final Level level, final String msg, Throwable exc, final IAnalysisReport output) {
		if (exc == null) {
			logTranslatedMessage(level, msg, (Object[])null, output);			
		} else {
			Logger logger = getLogger(); 

			String errorMessage = null; 
			
			// A null msg starts the text empty instead of with the word "null".
			String msgWithException = (msg == null)? "" : (msg + " ");
			// Uses the localized message, then getMessage, then empty. A non-empty description
			// gets a leading space so it reads as, for example, "data unavailable: xyz".
			String shortDescription = exc.getLocalizedMessage();
			if (shortDescription == null) {
				shortDescription = exc.getMessage();
			}
			if (shortDescription == null) {
				shortDescription = "";
			} else {
				if (exc instanceof DumpAnalyzerException) {
					// A DumpAnalyzerException message has placeholders that are filled from its
					// own parameters.
					shortDescription = formatMessage(shortDescription, ((DumpAnalyzerException)exc).getParams());
				}
				shortDescription = " " + shortDescription;
			}
			
			// The first matching type wins, so the order of these checks decides the counter for a
			// throwable that matches several of them. Corrupt data is described by the identity
			// string of its CorruptData, not by the short description.
			if (exc instanceof CorruptDataException) {
				errorMessage = "[<" + "corrupted" + ">]"; //$NON-NLS-1$ //$NON-NLS-2$
				CorruptData corruptData = ((CorruptDataException)exc).getCorruptData();
				msgWithException += IdentityStringHelper.buildIdentString(corruptData);
				statistics.corruptData++;
			} else if (exc instanceof DataUnavailable) {
				errorMessage = "[<" + "unavailable" + ">]"; //$NON-NLS-1$ //$NON-NLS-2$
				msgWithException += "[<" + "data unavailable:" + shortDescription + ">]";
				statistics.unavailable++;
			} else if (exc instanceof AnalyzerException) {
				errorMessage = "[<" + "analyzererror" + ">]"; //$NON-NLS-1$ //$NON-NLS-2$
				msgWithException += "[<" + "analyzer error:" + shortDescription + ">]";
				statistics.toolMinor++;
			} else if (exc instanceof UnexpectedNullException) {
				errorMessage = "[<" + "null" + ">]"; //$NON-NLS-1$ //$NON-NLS-2$
				msgWithException += "[<" + "data unavailable (null value)" + ">]";
				statistics.unexpectedNull++;
			} else if (exc instanceof NotImplementedException) {
				errorMessage = "[<" + "notimplemented" + ">]"; //$NON-NLS-1$ //$NON-NLS-2$
				msgWithException += "[<" + "not implemented:" + shortDescription + ">]";
				statistics.notImplemented++;
			} else if (exc instanceof NullPointerException) {
				errorMessage = "[<" + "npe" + ">]"; //$NON-NLS-1$ //$NON-NLS-2$		
				msgWithException += "[<DTFJ error>]";
				statistics.thrownNPE++;
			}
			// A non-null errorMessage means one of the known types matched.
			if (errorMessage != null) {
				if (logger != null) {
					Level dumpLevel;
					// The two minor levels are mapped to their FULL variants. If the logger
					// accepts the mapped level, the entry carries the throwable; otherwise it is
					// logged at the original level without it.
					if (LEVEL_DBDA_DUMP_MINOR.equals(level)) {
						dumpLevel = LEVEL_DBDA_DUMP_MINOR_FULL;
					} else if (LEVEL_DBDA_TOOL_MINOR.equals(level)) {
						dumpLevel = LEVEL_DBDA_TOOL_MINOR_FULL;
					} else {
						dumpLevel = level;
					}
					if (logger.isLoggable(dumpLevel)) {
						logger.log(dumpLevel, "[<" + msgWithException + ">]", exc); //$NON-NLS-1$ //$NON-NLS-2$					
					} else {
						logger.log(level, "[<" + msgWithException + ">]"); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			} else {
				// Any other throwable is counted as an unexpected exception and is always logged
				// together with the throwable.
				errorMessage = "[<" + "exception" + ">]"; //$NON-NLS-1$ //$NON-NLS-2$
				msgWithException += "[<" + "***unexpected exception: " + shortDescription + ">]";
				statistics.unexpectedException++;
				if (logger != null) {
					logger.log(level, msgWithException, exc); //$NON-NLS-1$
				}
			}
			// The report gets the short bracketed tag as its value and the full text as the
			// detail.
			if (output != null) {
				// Write to report
				output.printField(msg, errorMessage, "error", msgWithException); //$NON-NLS-1$
			}
			// The history entry is prefixed with the text that getString returns for the prefix
			// key.
			logHistory.add(new logEntry(level, getString("Exception during analysis: ") + msgWithException)); //$NON-NLS-1$
		}
	}
	
	public void logTranslatedMessage(final Level level, final String msg, Object[] params, final IAnalysisReport output) {
		// formatMessage turns a null msg into an empty string, so the history never holds null.
		String logMessage = formatMessage(msg, params);
		Logger logger = getLogger(); 

		// log to normal logging output
		if (logger != null) {
			logger.log(level, logMessage);
		}
		// handle optional IAnalysisReportMessages interface
		if (output != null && output instanceof IAnalysisReportMessages) {
			String tag = null; 
			String value = logMessage;
			// The observation range is tested first, so a level inside it is tagged as an
			// observation even if it is also at or above TOOL_MINOR. Any other level below
			// TOOL_MINOR gets a null tag.
			if ((level.intValue() >= IMessageLogger.LEVEL_DBDA_OBSERVATION_LOW.intValue()) 
					&& (level.intValue() <= IMessageLogger.LEVEL_DBDA_OBSERVATION_HIGH.intValue())) {				
				// Observation
				tag = "TAG_OBSERVATION";
			} else if (level.intValue() >= IMessageLogger.LEVEL_DBDA_TOOL_MINOR.intValue()) {
				// Problem, so tag as error
				tag = "TAG_ERROR";
			}
			((IAnalysisReportMessages)output).printMessage(value, tag);
		}

		/* Update internal statistics on what has been logged. */
		if (level.intValue() <= IMessageLogger.LEVEL_DBDA_DUMP_MINOR.intValue()) {
			// Levels at or below DUMP_MINOR count as dump minor. Levels from TOOL_MINOR up to, but
			// not including, DUMP_MAJOR count as tool minor, and higher levels count as major.
			// Levels that fall between DUMP_MINOR and TOOL_MINOR are not counted.
			statistics.dumpMinor++;
		} else if (level.intValue() >= IMessageLogger.LEVEL_DBDA_TOOL_MINOR.intValue()) {
			if (level.intValue() < IMessageLogger.LEVEL_DBDA_DUMP_MAJOR.intValue()) {
				statistics.toolMinor++;
			} else {
				statistics.majorErrors++;
			}
		}
		
		logHistory.add(new logEntry(level, logMessage));
	}
		
			/** 
			 * Format message swapping in parameters. 
			 * @param msg with {1} etc in place of parameters 
			 * @param params to swap in
			 * @return formatted string
			 */
			private String formatMessage(final String msg, final Object[] params) {
				// A null template gives an empty string. Without parameters the template is
				// returned untouched, so MessageFormat never processes its braces or quotes.
				if (msg == null) {
					return ""; //$NON-NLS-1$
				}
				if (params != null && params.length > 0) {
					final Object[] paramStrs = new Object[params.length];
					for (int i = 0; i < params.length; i++) {
						if (params[i] != null) {
							// Dates, numbers and ChoiceFormats stay as objects so MessageFormat
							// applies its own formatting. For example, "{0} items" with Integer 5
							// gives "5 items".
							if ((params[i] instanceof Date) 
									|| (params[i] instanceof Number) 
									|| (params[i] instanceof ChoiceFormat)) {
								// Data which MessageFormat can handle
								paramStrs[i] = params[i];
							} else if (params[i] instanceof DumpAnalyzerException) {
								DumpAnalyzerException dex = (DumpAnalyzerException)params[i];
								if (dex.getLocalizedMessage() != null) {
									// Nested parameters are formatted recursively, giving
									// "ClassName: formatted text".
									paramStrs[i] = dex.getClass().getName() + ": " +
											formatMessage(dex.getLocalizedMessage(), dex.getParams());
								} else {
									paramStrs[i] = dex.getClass().getName();									
								}
							} else {
								// Every other object is replaced by its identity string.
								paramStrs[i] = IdentityStringHelper.buildIdentString(params[i]);
							}
						} else {
							// A null parameter is shown as the literal text "null".
							paramStrs[i] = "null"; //$NON-NLS-1$
						}
					}
					return new MessageFormat(msg).format(paramStrs);
				} else {
					return msg;
				}
			}
			
	
	
	public String[] getMessages() {
		// The default range runs from TOOL_MINOR up to Level.OFF.
		return getMessages(LEVEL_DBDA_TOOL_MINOR);
	}
	
	public String[] getMessages(final Level minLevel) {
		return getMessages(minLevel, Level.OFF);
	}
	
	public String[] getMessages(final Level minLevel, final Level maxLevel) {
		// Level.OFF as the minimum means nothing is wanted, so the result is an empty array.
		if (Level.OFF.equals(minLevel)) {
			return new String[0];
		}
		final ArrayList ret = new ArrayList();
		final Iterator it = logHistory.iterator();
		while (it.hasNext()) {
			final logEntry next = (logEntry)it.next();
			// Both bounds are inclusive, and the messages are returned in the order they were
			// logged.
			if ((next.level.intValue() >= minLevel.intValue())
				&& (next.level.intValue() <= maxLevel.intValue())) {
				ret.add(next.message);
			}
		}
		return (String[])ret.toArray(new String[] {});
	}

	public boolean printReportStatistics(final IAnalysisReport report) {
		return statistics.printErrorSummary(report);
	}		

	/** 
	 * Subclasses override to return Logger to get messages logged to.
	 */
	public Logger getLogger() {
		// With a null logger, messages go only to the report, the history and the counters.
		return null;
	}
	
	/** 
	 * Resource bundle used to translate messages.
	 * @see com.ibm.dtfj.analyzer.util.TranslatableMessageLogger#getResourceBundleName()
	 */
	public String getResourceBundleName() {
		// Translations come from the bundle named after this class.
		return MessageLogger.class.getName();
	}
	
}
