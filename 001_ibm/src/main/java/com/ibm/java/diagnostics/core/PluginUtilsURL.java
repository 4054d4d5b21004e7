package com.ibm.java.diagnostics.core;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * URL helpers for the plugins.
 */
public class PluginUtilsURL {

	/**
	 * Get a hash of a URI that can stand in a file path, e.g. to name what is cached for a dump
	 * @param uri the URI, such as the source of a dump
	 * @return the SHA-1 digest of the URI's text, as 40 lower-case hex digits
	 * @throws NoSuchAlgorithmException if the JDK has no SHA-1
	 */
	public static String getHash(URI uri) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(uri.toString().getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
		StringBuilder hash = new StringBuilder();
		for (byte b : digest) {
			hash.append(String.format("%02x", b & 0xff)); //$NON-NLS-1$
		}
		return hash.toString();
	}
}
