/*
 * Builds a bundle jar that holds only a manifest naming Activator and starts it in an OSGi
 * framework found through ServiceLoader. It then checks that starting the bundle sets two system
 * properties: the plugin listener to ExtensionsListenerFactory and the no-package-filter flag to
 * true.
 */
package com.ibm.dtfj.j9.plugin;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Starts the bundle com.ibm.dtfj.j9.plugin in an Equinox framework, which hands the Activator its bundle context.
 * The bundle's jar holds only its manifest: through boot delegation its classes come from the class path.
 */
public class ActivatorTest {
	private static final String LISTENER = "com.ibm.java.diagnostics.plugins.listener";
	private static final String NO_PACKAGE_FILTER = "com.ibm.java.diagnostics.nopackagefilter";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The properties are system-wide, so they are cleared after each test to keep them from
	 * carrying into other tests.
	 */
	@After
	public void clearProperties() {
		System.clearProperty(LISTENER);
		System.clearProperty(NO_PACKAGE_FILTER);
	}

	@Test
	public void startPointsTheViewerAtTheExtensionsListenerFactory() throws Exception {
		File jar = folder.newFile("bundle.jar");
		Manifest manifest = new Manifest();
		Attributes main = manifest.getMainAttributes();
		main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		main.putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
		main.putValue(Constants.BUNDLE_SYMBOLICNAME, Activator.PLUGIN_ID);
		main.putValue(Constants.BUNDLE_ACTIVATOR, Activator.class.getName());
		// The stream is closed at once, so the jar holds only the manifest.
		new JarOutputStream(new FileOutputStream(jar), manifest).close();

		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, folder.newFolder("storage").getPath());
		// Delegating every package to the boot loader, with the application loader as parent, lets
		// the bundle resolve Activator without exporting or importing anything.
		config.put(Constants.FRAMEWORK_BOOTDELEGATION, "*");
		config.put(Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_APP);
		// ServiceLoader picks the first FrameworkFactory on the class path.
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		try {
			Bundle bundle = framework.getBundleContext().installBundle(jar.toURI().toString());
			bundle.start();
			assertEquals(Bundle.ACTIVE, bundle.getState());
			assertEquals(ExtensionsListenerFactory.class.getName(), System.getProperty(LISTENER));
			assertEquals("true", System.getProperty(NO_PACKAGE_FILTER));
		} finally {
			// stop is asynchronous, so waitForStop waits up to 10000 ms for the framework to
			// finish stopping.
			framework.stop();
			framework.waitForStop(10000);
		}
	}
}
