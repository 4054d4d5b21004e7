package com.ibm.java.diagnostics.core;

/**
 * XML helpers for the output of the diagnostics plugins.
 */
public class PluginUtilsXML {

	/** the characters that XML reserves, and the entity references that stand for them, in the same order */
	private static final String RESERVED = "&<>\"'"; //$NON-NLS-1$
	private static final String[] ENTITIES = { "&amp;", "&lt;", "&gt;", "&quot;", "&apos;" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

	/**
	 * Encodes text for use as XML element content or attribute value: the five characters that XML reserves
	 * become entity references, e.g. "a<b" becomes "a&lt;b".
	 */
	public static String encode(String text) {
		StringBuilder result = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			int reserved = RESERVED.indexOf(c);
			if (reserved < 0) {
				result.append(c);
			} else {
				result.append(ENTITIES[reserved]);
			}
		}
		return result.toString();
	}
}
