/*
 * Declares one accessor that supplies an object's integer number.
 */
package com.ibm.dtfj.analyzer.internal;

public interface Numbered {

	public int getNumber();
}
