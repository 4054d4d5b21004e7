package com.ibm.dtfj.plugins;

import com.ibm.j9ddr.plugins.NativePlugin;
import com.ibm.java.diagnostics.utils.plugins.PluginConfig;
import com.ibm.java.diagnostics.utils.plugins.PluginManager;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Picks, from the plugins that the host's plugin manager knows, those that suit a DTFJ context.
 * <ul>
 * <li>A plugin annotated with {@link DTFJPlugin} suits a context whose API level its version matches, if the
 * context has an image or the plugin does not need one (image = false), and has a Java runtime or the plugin
 * does not need one (runtime = false).
 * <li>A plugin annotated with {@link NativePlugin} reads native data only: it suits a context with an image
 * whose API level its version matches.
 * <li>Other plugins, and plugins whose class cannot be loaded, suit no DTFJ context.
 * </ul>
 * A version is a list of levels separated by commas, such as "1.6,1.7"; a level matches the API level
 * ("major.minor") when each of its parts is equal or "*", so "1.*" matches every 1.x level and "*" every level.
 *
 */
public class DTFJPluginManager {

	private static final Logger logger = Logger.getLogger("com.ibm.dtfj.log"); //$NON-NLS-1$
	private final PluginManager manager;

	/**
	 * @param manager the host's plugin manager
	 */
	public DTFJPluginManager(PluginManager manager) {
		this.manager = manager;
	}

	/**
	 * Lists the host's plugins that suit a context.
	 * @param apiLevel the context's level, "major.minor"
	 * @param hasImage true if the context has an image
	 * @param hasRuntime true if the context has a Java runtime
	 * @return the suitable plugins, in the manager's order
	 */
	public List<PluginConfig> getPlugins(String apiLevel, boolean hasImage, boolean hasRuntime) {
		List<PluginConfig> result = new ArrayList<PluginConfig>();
		for (PluginConfig config : manager.getPlugins()) {
			Class<?> clazz;
			try {
				clazz = Class.forName(config.getClassName(), false, getClass().getClassLoader());
			} catch (ClassNotFoundException e) {
				logger.log(Level.FINE, "Plugin class not found: " + config.getClassName(), e); //$NON-NLS-1$
				continue;
			}
			DTFJPlugin dtfj = clazz.getAnnotation(DTFJPlugin.class);
			NativePlugin nativePlugin = clazz.getAnnotation(NativePlugin.class);
			if (dtfj != null) {
				if (matchesVersion(dtfj.version(), apiLevel) && (hasImage || !dtfj.image())
						&& (hasRuntime || !dtfj.runtime())) {
					result.add(config);
				}
			} else if (nativePlugin != null) {
				if (hasImage && matchesVersion(nativePlugin.version(), apiLevel)) {
					result.add(config);
				}
			}
		}
		return result;
	}

	/**
	 * @return true if one of the comma-separated levels of the version matches the API level
	 */
	private static boolean matchesVersion(String version, String apiLevel) {
		String[] wanted = apiLevel.split("\\."); //$NON-NLS-1$
		for (String level : version.split(",")) { //$NON-NLS-1$
			String[] parts = level.trim().split("\\."); //$NON-NLS-1$
			boolean match = parts.length <= wanted.length;
			for (int i = 0; i < wanted.length && match; i++) {
				if (i >= parts.length) {
					// a shorter level matches only if it ends in "*" ("*" or "1.*" against "1.8")
					match = parts[parts.length - 1].equals("*"); //$NON-NLS-1$
				} else {
					match = parts[i].equals("*") || parts[i].equals(wanted[i]); //$NON-NLS-1$
				}
			}
			if (match) {
				return true;
			}
		}
		return false;
	}
}
