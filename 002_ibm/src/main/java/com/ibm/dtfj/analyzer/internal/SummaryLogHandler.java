package com.ibm.dtfj.analyzer.internal;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * A log handler for {@link Level}s which simply records the highest logging
 * level that has been used -- no information from the {@link LogRecord} is
 * retained.
 */
public class SummaryLogHandler extends Handler {
  private final Logger logger;
  /**
   * Starts at Level.ALL, the lowest level value, so the first published record raises it.
   */
  private Level maxLoggedLevel = Level.ALL;
  
  public SummaryLogHandler(Logger logger) {
    this.logger = logger;
  }
  
  public Logger getLogger() {
    return logger;
  }
  
  /**
   * Get the maximum (or most severe) level of any message published so far.
   * Note that this is a "high-water mark", in the sense
   * that subsequently attempting to log a less severe message will not reduce
   * the {@link Level}.
   */
  public Level getMaxLoggedLevel() {
    return maxLoggedLevel;
  }
  
  /* (non-Javadoc)
   * @see java.util.logging.Handler#publish(java.util.logging.LogRecord)
   */
  public void publish(LogRecord record) {
    Level newLevel = record.getLevel();
    
    // Only a strictly higher level replaces the mark. Every record passed in counts; the handler's
    // own level and filter are not consulted here.
    if(newLevel.intValue() > maxLoggedLevel.intValue())
      maxLoggedLevel = newLevel; 
  }

  /* (non-Javadoc)
   * @see java.util.logging.Handler#close()
   */
  public void close() {
    // Resets the mark so the handler can be reused after closing.
    maxLoggedLevel = Level.ALL;
  }

  /* (non-Javadoc)
   * @see java.util.logging.Handler#flush()
   */
  public void flush() {
    // nothing to do
  }

}
