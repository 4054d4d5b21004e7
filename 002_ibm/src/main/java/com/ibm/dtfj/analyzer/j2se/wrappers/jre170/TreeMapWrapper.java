package com.ibm.dtfj.analyzer.j2se.wrappers.jre170;

/**
 * Wrapper class for TreeMap objects in a Java 1.7 runtime
 */
public class TreeMapWrapper extends com.ibm.dtfj.analyzer.j2se.wrappers.jre160.TreeMapWrapper {
	
}
