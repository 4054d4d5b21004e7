/*
 * Stand-in for the interactive dump viewer's plugin description, which can't be had here: the class of a
 * plugin that the host found. Only the members that the callers use.
 */
package com.ibm.java.diagnostics.utils.plugins;

/**
 * Describes one plugin by its class name.
 */
public class PluginConfig {

	private final String className;

	public PluginConfig(String className) {
		this.className = className;
	}

	/**
	 * @return the fully qualified name of the plugin's class
	 */
	public String getClassName() {
		return className;
	}
}
