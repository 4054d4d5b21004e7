package com.ibm.dtfj.analyzer.util;

import com.ibm.dtfj.analyzer.internal.interfaces.IObjectId;

/**
 * To be implemented by classes wishing to be notified
 * of the existence of an object in the system.
 *
 */
public interface ContainerObjectObserver {
	/**
	 * Will be called with an object to process
	 * @param table The symbol table in scope
	 * @param obj The object that this call refers to
	 */
	void processObject(Hashtab table,IObjectId obj);
}
