package com.ibm.dtfj.analyzer.util;

import com.ibm.dtfj.analyzer.internal.DumpAnalyzerException;

/**
 * Thrown for operations that are not implemented; both constructors pass their arguments unchanged
 * to DumpAnalyzerException.
 */
public class NotImplementedException extends DumpAnalyzerException {

	/**
	 * Keep this value fixed so serialized instances stay compatible across builds.
	 */
	private static final long serialVersionUID = -7572905708863894811L;

	/**
	   * Exception thrown when an operation is used that is
	   * not currently implemented.
	   */
	  public NotImplementedException( String message ) {
	    super( message );
	  }

		/**
		 * Constructs an exception meant to denote the exceptional
		 * situation described by the given pattern and substitutes.
		 * The pattern and substitutes are used to form a meaningful human message,
		 * typically to be output to a console or similar, or placed in a log file.
		 * <p>
		 * When it is necessary to translate messages containing substitute
		 * data, the pattern must be translated and the translated pattern 
		 * than filled in with the substitutes, in any other order the substitutes 
		 * in the output message will be of the wrong type. This constructor 
		 * assumes that this pre-translation has already been performed and will 
		 * thus blindly merge these pre-translated substitutions into the given
		 * pattern. Only use this constructor if you have had the opportunity
		 * to pre-translate pattern and data substituted.
		 * </p>
		 * 
		 * @param pattern
		 *            a value of type 'String', defining the pattern of the
		 *            exceptional situation to be conveyed
		 * @param substitutes
		 *            an array of 'Object' values to be substituted into the given pattern
		*/
		public NotImplementedException(String pattern, Object[] substitutes) 
		{
			// The pattern is expected to be translated already; substitutes are merged into it as
			// given.
			super(pattern, substitutes);
		}

} // NotImplementedException
