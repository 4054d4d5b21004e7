/*
 * Reads system properties as its superclass does, but from the field named "props".
 */
package com.ibm.dtfj.analyzer.jvm.jre142;

public class SystemProperties extends com.ibm.dtfj.analyzer.jvm.SystemProperties {
	public String getVersion(){ return super.getVersion() + "(jre142)"; }
	protected String getPropertiesFieldName(){ return "props"; }
}
