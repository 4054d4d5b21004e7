package com.ibm.dtfj.j9.plugin;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * This plugin class's main aim is to ensure that the following system properties are
 * always set when the plugin is loaded, so that we can use the diagnostics-utils plugin
 * mechanism.
 */
public class Activator extends AbstractUIPlugin {
	public static final String PLUGIN_ID = "com.ibm.dtfj.j9.plugin";
	
	/**
	 * The properties are set only after the superclass start succeeds. The listener property names
	 * the factory by class name, not by instance.
	 */
	public void start(BundleContext context) throws Exception { 
		super.start(context);
		System.setProperty("com.ibm.java.diagnostics.plugins.listener", ExtensionsListenerFactory.class.getName());
		System.setProperty("com.ibm.java.diagnostics.nopackagefilter", "true");
	}
}
