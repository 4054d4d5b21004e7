package com.ibm.dtfj.sov.java.imp;

import java.util.TreeMap;

/**
 * The Java runtime of an address space.
 */
public class JavaRuntimeProxyImpl {

	private TreeMap jitCompiledMethods;

	/**
	 * @param jitCompiledMethods the JIT-compiled methods, keyed by the decimal string of their
	 *            method block address, or null when the runtime has none
	 */
	public JavaRuntimeProxyImpl(TreeMap jitCompiledMethods) {
		this.jitCompiledMethods = jitCompiledMethods;
	}

	public TreeMap getJITCompiledMethods() {
		return jitCompiledMethods;
	}
}
