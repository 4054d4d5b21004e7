package com.ibm.dtfj.analyzer.ext;

import java.util.logging.Level;

public interface IMessageLogger {
	
	/**
	 * Fetch a message from the resource bundle
	 * and log the message at the requested level
	 * 
	 * @param level
	 *            the logging level
	 * @param key
	 *            String representing a key to a resource bundle
	 * @param args
	 *            Object array representing optional arguments for translation
	 * @param output 
	 *            an output channel, which may be used if logging to the logger is 
	 *            not appropriate  
	 */	
	void logTranslatedMessage(Level level, String key, Object[] args, IAnalysisReport output);
	
	/**
	 * Fetch a message from the resource bundle
	 * with trailing cause exception and log the message at the requested level
	 * 
	 * @param level
	 *            the logging level
	 * @param key
	 *            String representing a key to a resource bundle
	 * @param cause
	 *            the cause exception
	 * @param output 
	 *            an output channel, which may be used if logging to the logger is 
	 *            not appropriate
	 */	
	void logTranslatedMessage(Level level, String key, Throwable cause, IAnalysisReport output);
	
	
	
	/**
	 * These overloads take either substitutions or a cause. SimpleAnalyzerBean passes patterns
	 * such as "Iterator {0}" to them.
	 */
	void logMessage(Level level, String message, Object[] substitutions, IAnalysisReport output);

	void logMessage(Level level, String message, Throwable cause, IAnalysisReport output);

	/**
	 * @return Returns an array of messages logged to the context
	 */
	public abstract String[] getMessages();
	
	/**
	 * @return Returns an array of messages logged so far
	 */
	public abstract String[] getMessages(Level level);
	
	/**
	 * @return Returns an array of messages logged to the context
	 */
	public abstract String[] getMessages(Level minLevel, Level maxLevel);	
	
	boolean printReportStatistics(IAnalysisReport output);
	/** Perform translations in the context of the logger's context */
	String getResourceBundleName();	
	/**
	 * Level's constructor is protected, so custom levels need this subclass. Level is
	 * Serializable, hence the serialVersionUID.
	 */
	public static class LocalLevel extends Level {
		final static long serialVersionUID = 20070315L;
		LocalLevel(String s, int i) { super(s,i); }
	};
	/**
	 * Values follow the standard levels: FINEST 300, FINER 400, FINE 500, INFO 800, WARNING 900,
	 * SEVERE 1000. The observation levels sit strictly between INFO and WARNING: LOW 801, MEDIUM
	 * (800+900)/2 = 850, HIGH 899. TOOL_MAJOR at 1001 ranks above DUMP_MAJOR at 1000.
	 */
	static final Level LEVEL_DBDA_DUMP_MINOR_FULL = new LocalLevel("DBDA_DUMP_MINOR_FULL", Level.FINEST.intValue());
	static final Level LEVEL_DBDA_DUMP_MINOR = new LocalLevel("DBDA_DUMP_MINOR", Level.FINER.intValue());
	static final Level LEVEL_DBDA_INFO = new LocalLevel("DBDA_INFO", Level.INFO.intValue());
	static final Level LEVEL_DBDA_OBSERVATION_LOW = new LocalLevel("DBDA_OBSERVATION_LOW", Level.INFO.intValue()     +1);
	static final Level LEVEL_DBDA_OBSERVATION_MEDIUM = new LocalLevel("DBDA_OBSERVATION_MEDIUM", (Level.INFO.intValue() + Level.WARNING.intValue()) / 2);
	static final Level LEVEL_DBDA_OBSERVATION_HIGH = new LocalLevel("DBDA_OBSERVATION_HIGH", Level.WARNING.intValue()-1);
	static final Level LEVEL_DBDA_DUMP_MAJOR = new LocalLevel("DBDA_DUMP_MAJOR", Level.SEVERE.intValue());
	static final Level LEVEL_DBDA_TOOL_MINOR_FULL = new LocalLevel("DBDA_TOOL_MINOR_FULL", Level.FINE.intValue());
	static final Level LEVEL_DBDA_TOOL_MINOR = new LocalLevel("DBDA_TOOL_MINOR", Level.WARNING.intValue());
	static final Level LEVEL_DBDA_TOOL_MAJOR = new LocalLevel("DBDA_TOOL_MAJOR", Level.SEVERE.intValue() + 1);
}
