/*
 * Declares one accessor that supplies an object's name string.
 */
package com.ibm.dtfj.analyzer.internal;

public interface Named {

	public String getName();
}
