/*
 * Creates an extension registry holding the contribution plugin.xml and makes it the default
 * registry. It then checks that ExtensionsListenerFactory unions the listener sets of the
 * contributed factories First and Second, leaves out Ignored, and logs one warning for a factory
 * that fails. Named listeners compare by name, so {a, b} and {b, c} unite into three listeners.
 */
package com.ibm.dtfj.j9.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.java.diagnostics.utils.plugins.ClassListener;
import com.ibm.java.diagnostics.utils.plugins.PluginListenerFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs ExtensionsListenerFactory in an Equinox extension registry that holds the test contribution plugin.xml,
 * set as the default registry that Platform.getExtensionRegistry() answers.
 */
public class ExtensionsListenerFactoryTest {
	private static final Object TOKEN = new Object();
	private static IExtensionRegistry registry;

	@BeforeClass
	public static void startRegistry() throws Exception {
		// TOKEN is the master token, and the same object must be passed to addContribution and to
		// stop.
		registry = RegistryFactory.createRegistry(null, TOKEN, null);
		try (InputStream in = ExtensionsListenerFactoryTest.class.getResourceAsStream("plugin.xml")) {
			// false makes the contribution non-persistent; addContribution returns whether the
			// contribution was added.
			assertTrue(registry.addContribution(in, ContributorFactorySimple.createContributor("com.ibm.dtfj.j9.plugin.test"),
					false, "plugin.xml", null, TOKEN));
		}
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
	}

	@AfterClass
	public static void stopRegistry() {
		registry.stop(TOKEN);
	}

	@Test
	public void unitesTheContributedFactoriesListenersAndSkipsAFailingOne() {
		final List<LogRecord> logged = new ArrayList<LogRecord>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) { logged.add(record); }
			public void flush() { }
			public void close() { }
		};
		// The handler on the com.ibm.dtfj.log logger collects records so the warning can be
		// counted, and it is removed in finally even if an assertion fails.
		Logger logger = Logger.getLogger("com.ibm.dtfj.log");
		logger.addHandler(handler);
		try {
			Set<ClassListener> listeners = new ExtensionsListenerFactory().getListeners();
			// First gives a and b, and Second gives b and c; as a set they make a, b and c once
			// each, and the ignored listener is absent.
			assertEquals(new HashSet<ClassListener>(Arrays.asList(new Named("a"), new Named("b"), new Named("c"))), listeners);
		} finally {
			logger.removeHandler(handler);
		}
		// Exactly one record, a WARNING, reports the failing factory.
		assertEquals(1, logged.size());
		assertEquals(Level.WARNING, logged.get(0).getLevel());
		assertEquals("Error creating specified plugin factory extension", logged.get(0).getMessage());
	}

	/** A listener known by its name. */
	static class Named implements ClassListener {
		private final String name;

		Named(String name) {
			this.name = name;
		}

		/**
		 * Equality and hash code by name let separately created listeners match inside sets.
		 */
		public boolean equals(Object o) {
			return o instanceof Named && ((Named) o).name.equals(name);
		}

		public int hashCode() {
			return name.hashCode();
		}

		public String toString() {
			return name;
		}
	}

	/** A contributed factory. */
	public static class First implements PluginListenerFactory {
		public Set<ClassListener> getListeners() {
			return new HashSet<ClassListener>(Arrays.asList(new Named("a"), new Named("b")));
		}
	}

	/** A second contributed factory, one of whose listeners the first one has too. */
	public static class Second implements PluginListenerFactory {
		public Set<ClassListener> getListeners() {
			return new HashSet<ClassListener>(Arrays.asList(new Named("b"), new Named("c")));
		}
	}

	/** A factory contributed under another element name, which is not to be used. */
	public static class Ignored implements PluginListenerFactory {
		public Set<ClassListener> getListeners() {
			return new HashSet<ClassListener>(Arrays.asList(new Named("ignored")));
		}
	}
}
