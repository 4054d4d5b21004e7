package com.ibm.dtfj.analyzer.j2se.wrappers.jre142;

/**
 * Properties wrapper whose entries are read from the "table" field.
 * 
 */
public class PropertiesWrapper extends com.ibm.dtfj.analyzer.j2se.wrappers.PropertiesWrapper
{
	/**
	 * Overrides the inherited field name so this layout reads "table".
	 */
	protected String getDataFieldName() {
		return "table";
	}
}
