package com.ibm.dtfj.analyzer.util;

import com.ibm.dtfj.analyzer.internal.DumpAnalyzerException;

public class  AnalyzerException extends DumpAnalyzerException {
	/**
	 * Must stay fixed for earlier serialized instances to deserialize.
	 */
	static final long serialVersionUID = 20070309L;

/**
   * <p>Allocates a new AnalyzerException for message with key msg and no parameter substitution
   *
   */
  public AnalyzerException(String msg) {
    // msg is a message key, not the final text.
    super(msg);
  }
  
  /**
   * <p>Allocates a new AnalyzerException for message with key msg and param replacement mapping
   * <p>See MessageFormat for further details about nested parameters, etc.
   */
  public AnalyzerException(String msg,Object[] param) {
    super(msg,param);
  }

}
