package com.ibm.dtfj.analyzer.internal;

import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.util.RuntimeParameters;

/**
 * Opens a dump description as the analyzer does for each dump (ImageContext.processDump), for tests of the
 * rules that analyzers use through their context.
 */
public final class OpenDump {
	private OpenDump() {
	}

	/**
	 * @param dump the description's path
	 * @param factory the image factory's class name, or null for the analyzer's default choice
	 * @param runtimeID the runtime's ID, such as "0.0.0"
	 * @return the analyzer context of that runtime, or null
	 */
	public static IAnalyzerContext context(String dump, String factory, String runtimeID) {
		ImageContext image = new ImageContext(new RuntimeParameters("-noLog"), null, null);
		if (factory != null) {
			image.setImageFactoryName(factory);
		}
		image.processDump(dump);
		return image.getAnalyzerForRuntimeID(runtimeID);
	}
}
