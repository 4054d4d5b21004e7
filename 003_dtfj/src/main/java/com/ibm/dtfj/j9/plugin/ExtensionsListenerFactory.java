/*
 * Gathers class listeners contributed through the Eclipse extension registry so that one factory
 * can hand them all out. The constructor walks the configuration elements of one extension point a
 * single time. It creates each element declared as a plugin listener factory and merges that
 * factory's listeners into a shared set, which getListeners returns as is. A contribution that
 * fails is logged and skipped, so the others still load.
 */
package com.ibm.dtfj.j9.plugin;

import com.ibm.java.diagnostics.utils.plugins.ClassListener;
import com.ibm.java.diagnostics.utils.plugins.PluginListenerFactory;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SafeRunner;

public class ExtensionsListenerFactory implements PluginListenerFactory {
	private static final String EXT_ID = "com.ibm.dtfj.ext";
	private static final String EXT_ID_PLUGIN_FACTORY = "PluginListenerFactory";
	private static final Logger logger = Logger.getLogger("com.ibm.dtfj.log");
	/**
	 * Filled only while the constructor runs, so the listener list is fixed once the object
	 * exists. As a HashSet it merges listeners that are equal by their own equals and hashCode.
	 */
	private final Set<ClassListener> listeners = new HashSet<ClassListener>();
	
	public ExtensionsListenerFactory() {
		super();
		initialisePluginFactories();
	}
 
	
	/* (non-Javadoc)
	 * @see com.ibm.java.diagnostics.utils.plugins.PluginListenerFactory#getListeners()
	 */
	public Set<ClassListener> getListeners() {
		// Returns the live set, not a copy, so changes made by a caller are seen by later callers.
		return listeners;
	}


	private void initialisePluginFactories() {
		for (final IConfigurationElement extension : Platform.getExtensionRegistry().getConfigurationElementsFor(EXT_ID)) {
			// Elements with other names under the same extension point are ignored.
			if (extension.getName().equals(EXT_ID_PLUGIN_FACTORY)) {
				SafeRunner.run(new ISafeRunnable() {
					public void run() throws Exception {
						Object obj = extension.createExecutableExtension("class");
						// A contributed class that does not implement the factory interface throws
						// ClassCastException here; SafeRunner routes it to handleException below.
						PluginListenerFactory factory = (PluginListenerFactory)obj;
						for ( ClassListener listener : factory.getListeners() ) {
							listeners.add(listener);
						}		
					}
					
					public void handleException(Throwable e) {
						logger.log(Level.WARNING, "Error creating specified plugin factory extension", e);
					}
				});
				
			}
		}
	}

}
