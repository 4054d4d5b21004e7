/*
 * Stand-in for the interactive dump viewer's plugin framework, which can't be had here: the factory that the
 * viewer asks for the listeners of its plugin search. Only the member that the project's callers use.
 */
package com.ibm.java.diagnostics.utils.plugins;

import java.util.Set;

/**
 * Supplies the listeners that are told of the classes the viewer's plugin search finds.
 */
public interface PluginListenerFactory {
	/**
	 * @return the listeners this factory supplies
	 */
	public Set<ClassListener> getListeners();
}
