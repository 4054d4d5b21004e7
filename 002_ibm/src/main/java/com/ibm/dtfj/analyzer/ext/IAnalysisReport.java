package com.ibm.dtfj.analyzer.ext;

/** Interface for a report.
 */
public interface IAnalysisReport {
	/** Tag that prevents line-wrapping of very long strings.*/
	public final static String FORMAT_VERBATIM = "FORMAT_VERBATIM";
	/** Tag that requests columnar field formatting of key:value data */
	public final static String FORMAT_COLUMNS = "FORMAT_COLUMNS";
	/**
	 * Like the FORMAT_ constants, each TAG_ string has a value equal to its own name.
	 * SimpleAnalyzerBean passes its sectionTag argument to printReport as specialTags, the
	 * parameter through which such tags reach a report.
	 */
	public final static String TAG_ERROR = "TAG_ERROR";
	public final static String TAG_OBSERVATION = "TAG_OBSERVATION";
	public final static String TAG_HIDETITLE = "TAG_HIDETITLE";
	public final static String TAG_MAJORHEADING = "TAG_MAJORHEADING";
	public final static String TAG_STANDOUT = "TAG_STANDOUT";
	
	/** Print a field which has a key (name) and a value. */
	public void printField(String key, String value);
	/** Print a field which has a key, a value, a unit (e.g. bytes)
	 *  and a description.
	 * */
	public void printField(String key, String value, String unit, String description);
	/** Print a field with an integer value. */
	public void printField(String key, long value);
	/** Print a field in hex format, which may be more compact for long field widths. */
	public void printFieldHex(String key, long value);  
	/** Print a literal text string. */
	public void printLiteral(String literalText);  
	/** Print an ident for the supplied object, with the given identifier.
	 */
	public void printIdent(String identifier, Object theObject);  
	/** Print an ident (unkeyed string), such as the name of an object in a heap
	 * or the ident field of an object.
	 */
	public void printIdent(Object theObject);  
	/** Incorporate the contents of another IAnalysisReport as a section in
	* this one, with the given title and special tags.
	*/
	public void printReport(String titleText, IAnalysisReport input, String specialTags);
	/** Incorporate the contents of another IAnalysisReport as a section in
	 * this one, with the given title.
	 */
	public void printReport(String titleText, IAnalysisReport input);
	/** Incorporate the contents of another IAnalysisReport as a section in
	 * this one.
	 */
	public void printReport(IAnalysisReport input);
	/**
	 * Starts a numbered section with the supplied heading.
	 */
	public int startSection(String heading);
	/**
	 * Starts a numbered section.
	 * 
	 * @return
	 *        a section number which may be supplied when closing the section.
	 */
	public int startSection();
	/**
	 * Starts a section with given heading and value format.
	 */
	public int startSection(String heading, String valueFormat);
	/**
	 * Starts a section with given heading, and value format.
	 */
	public int startFormatSection(String heading, String valueFormat);
	/**
	 * Starts a section with given heading.
	 */
	public int startFormatSection(String heading);
	/**
	 * Starts a section which is tagged with the identity of the parent it
	 * describes. 
	 */
	public int startIdentitySection();
	/**
	 * Closes a section.
	 */
	public void endSection();
	/**
	 * Closes a numbered section.
	 */
	public void endSection(int sectionId);
	/**
	 * Closes the report.
	 */
	public IAnalysisReport close();
}
