/*
 * Tests which of the host's registered plugins a DTFJ plugin manager lists for an API level and
 * for whether an image and a runtime are present. Classes are registered in a fixed order,
 * together with one unannotated class and one class name that does not exist. The listed names are
 * compared in that order.
 */
package com.ibm.dtfj.plugins;

import static org.junit.Assert.assertEquals;

import com.ibm.j9ddr.plugins.NativePlugin;
import com.ibm.java.diagnostics.utils.plugins.PluginConfig;
import com.ibm.java.diagnostics.utils.plugins.PluginManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Which of the host's plugins a DTFJ context lists, by their annotations.
 */
public class DTFJPluginManagerTest {

	/**
	 * "1.*" matches any level that starts with "1.".
	 */
	@DTFJPlugin(version = "1.*")
	public static class AnyOne {
	}

	/**
	 * A comma-separated list of exact levels.
	 */
	@DTFJPlugin(version = "1.6, 1.7")
	public static class SixOrSeven {
	}

	/**
	 * runtime = false lets the plugin be listed without a runtime. Leaving the attribute out means
	 * a runtime is required.
	 */
	@DTFJPlugin(version = "*", runtime = false)
	public static class NoRuntime {
	}

	@DTFJPlugin(version = "*", runtime = false, image = false)
	public static class NeedsNothing {
	}

	/**
	 * The native plugin annotation is also read, with its own version pattern.
	 */
	@NativePlugin(version = "1.*")
	public static class Native {
	}

	public static class NotAnnotated {
	}

	private final DTFJPluginManager manager;

	public DTFJPluginManagerTest() {
		PluginManager host = new PluginManager();
		for (String name : new String[] { "AnyOne", "SixOrSeven", "NoRuntime", "NeedsNothing", "Native",
				"NotAnnotated" }) {
			host.addPlugin(new PluginConfig(getClass().getName() + "$" + name));
		}
		// A class name that cannot be loaded is never listed.
		host.addPlugin(new PluginConfig("com.ibm.dtfj.plugins.NoSuchPlugin"));
		manager = new DTFJPluginManager(host);
	}

	private List<String> listed(String apiLevel, boolean hasImage, boolean hasRuntime) {
		List<String> names = new ArrayList<String>();
		for (PluginConfig config : manager.getPlugins(apiLevel, hasImage, hasRuntime)) {
			// Keeps only the nested class name after '$'.
			names.add(config.getClassName().substring(config.getClassName().indexOf('$') + 1));
		}
		return names;
	}

	@Test
	public void versionsMatchTheApiLevel() {
		// The order follows registration. NotAnnotated is never listed.
		assertEquals(Arrays.asList("AnyOne", "SixOrSeven", "NoRuntime", "NeedsNothing", "Native"),
				listed("1.6", true, true));
		assertEquals(Arrays.asList("AnyOne", "NoRuntime", "NeedsNothing", "Native"), listed("1.8", true, true));
		// At 2.0 only the "*" versions match.
		assertEquals(Arrays.asList("NoRuntime", "NeedsNothing"), listed("2.0", true, true));
	}

	@Test
	public void pluginsThatNeedARuntimeOrImageAreLeftOutWithout() {
		// Without a runtime, AnyOne and SixOrSeven drop out and Native stays. Without an image as
		// well, only NeedsNothing remains.
		assertEquals(Arrays.asList("NoRuntime", "NeedsNothing", "Native"), listed("1.6", true, false));
		assertEquals(Arrays.asList("NeedsNothing"), listed("1.6", false, false));
	}
}
