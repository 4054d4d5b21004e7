package com.ibm.dtfj.analyzer.ext;

import com.ibm.dtfj.analyzer.internal.reportextensions.SimpleExtensionRegistry;

/**
 * An interface that indicates that an object declares some extensions.
 */
public interface IDeclareExtensions {
	/**
	 * Implementers register the extensions they declare in the supplied registry.
	 */
	public void declareExtensions(SimpleExtensionRegistry registry);
}
