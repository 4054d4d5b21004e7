/*
 * Stand-in for the interactive dump viewer's plugin manager, which can't be had here. The real one searches a
 * plugin path; here the host adds the plugins it was told of (see com.ibm.jvm.dtfjview.Shell) and the
 * contexts pick from them. Only the members that the callers use.
 */
package com.ibm.java.diagnostics.utils.plugins;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds the plugins known to the host and the listeners of the plugin search.
 */
public class PluginManager {

	private final List<PluginConfig> plugins = new ArrayList<PluginConfig>();
	private final Set<ClassListener> listeners = new HashSet<ClassListener>();

	public void addPlugin(PluginConfig config) {
		plugins.add(config);
	}

	/**
	 * @return every plugin known to the host, in the order added
	 */
	public List<PluginConfig> getPlugins() {
		return plugins;
	}

	/**
	 * Adds a listener to be told of the classes that the plugin search finds; one equal to a listener already
	 * held is kept once.
	 */
	public void addListener(ClassListener listener) {
		listeners.add(listener);
	}
}
