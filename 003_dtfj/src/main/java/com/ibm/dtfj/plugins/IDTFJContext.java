package com.ibm.dtfj.plugins;

import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.j9ddr.plugins.INativeContext;

/**
 * Adds the DTFJ-specific elements to our native context
 *
 */
public interface IDTFJContext extends INativeContext {

	/**
	 * Get the major version of Java present
	 */
	int getMajorVersion();

	/**
	 * Get the minor version of Java present
	 */
	int getMinorVersion();

	/**
	 * Return the Java runtime associated with this context
	 */
	JavaRuntime getRuntime();

}
