/*
 * Builds a set of class listeners from the Eclipse extension registry when the factory is
 * constructed. Every configuration element under EXT_ID named PluginListenerFactory is
 * instantiated from its "class" attribute, and that factory's listeners are merged into one shared
 * set. A failing extension is logged and skipped, so the others still contribute.
 */
package com.ibm.dtfj.j9.plugin;

import com.ibm.java.diagnostics.utils.plugins.ClassListener;
import com.ibm.java.diagnostics.utils.plugins.PluginListenerFactory;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SafeRunner;

/**
 * A Factory to create listeners from a set of extension points
 */
public class ExtensionsListenerFactory implements PluginListenerFactory {

	private static final String EXT_ID = "com.ibm.dtfj.ext"; //$NON-NLS-1$
	private static final String EXT_ID_PLUGIN_FACTORY = "PluginListenerFactory"; //$NON-NLS-1$
	
	private static final Logger logger = Logger.getLogger("com.ibm.dtfj.log"); //$NON-NLS-1$

	/**
	 * Filled only during construction, and then handed out by getListeners; being a HashSet, a
	 * listener offered by two factories is kept once, as decided by its equals and hashCode.
	 */
	private final Set<ClassListener> listeners = new HashSet<ClassListener>();
	

	
	public ExtensionsListenerFactory() {
		initialisePluginFactories();
	}
	
	/**
	 * Returns the field itself rather than a copy, so callers see, and can change, the same set.
	 */
	public Set<ClassListener> getListeners() {
		return listeners;
	}

	private void initialisePluginFactories() {

		final IExtensionRegistry registry = Platform.getExtensionRegistry();

		IConfigurationElement[] extensions = registry.getConfigurationElementsFor(EXT_ID);
		for (final IConfigurationElement extension : extensions) {
			if (extension.getName().equals(EXT_ID_PLUGIN_FACTORY)) {
				// SafeRunner routes any exception from run(), including a ClassCastException when
				// the class is not a PluginListenerFactory, to handleException, so one broken
				// extension does not stop the loop.
				SafeRunner.run(new ISafeRunnable() {
					public void run() throws Exception {
						Object obj = extension.createExecutableExtension("class"); //$NON-NLS-1$
						PluginListenerFactory factory = (PluginListenerFactory)obj;
						for (ClassListener listener : factory.getListeners()) {
							// The qualified this reaches the enclosing factory's set from inside
							// the anonymous runnable.
							ExtensionsListenerFactory.this.listeners.add(listener);
						}
					}
					public void handleException(Throwable e) {
						logger.log(Level.WARNING, "Error creating specified plugin factory extension", e); //$NON-NLS-1$
					}
				});
			}
		}
	}

}
