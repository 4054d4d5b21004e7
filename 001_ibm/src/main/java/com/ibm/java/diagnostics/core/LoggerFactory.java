package com.ibm.java.diagnostics.core;

import java.util.logging.Logger;

/**
 * Hands out the shared loggers of the diagnostics core, one for each area, so that every class of an
 * area logs to the same place and its level is set once.
 */
public class LoggerFactory {

	/**
	 * The areas that have a logger of their own.
	 */
	public enum loggers {
		CACHE("com.ibm.java.diagnostics.core.cache"), //$NON-NLS-1$
		SECURITY("com.ibm.java.diagnostics.core.security"), //$NON-NLS-1$
		DTFJ("com.ibm.dtfj.log"); //$NON-NLS-1$

		private final String loggerName;

		private loggers(String loggerName) {
			this.loggerName = loggerName;
		}
	}

	/**
	 * Get the logger of an area
	 * @param logger the area
	 * @return the logger that all classes of this area share
	 */
	public static Logger getLoggerFor(loggers logger) {
		return Logger.getLogger(logger.loggerName);
	}
}
