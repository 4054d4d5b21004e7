package com.ibm.dtfj.analyzer.util;

import com.ibm.dtfj.analyzer.internal.DumpAnalyzerException;

/**
 * This exception is raised whenever an unexpected null is found (for example
 * when a null is returned from a method and there are no corruption causes).
 */
public class UnexpectedNullException extends DumpAnalyzerException {

  /**
   * Constructs UnexpectedNullException
   * @param msg
   * @param params
   */
  public UnexpectedNullException(String msg, Object[] params) {
    // msg is used as a key; TranslatableMessageLogger translates getMessage() into the localized
    // message.
    super(msg, params);
  }
  /**
   * Constructs UnexpectedNullException
   * @param msg
   */
  public UnexpectedNullException(String msg) {
    super(msg);
  }
  /**
   * Constructs UnexpectedNullException
   */
  public UnexpectedNullException() {
    super("");
  }
}
