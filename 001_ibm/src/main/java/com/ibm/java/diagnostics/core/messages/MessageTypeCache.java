package com.ibm.java.diagnostics.core.messages;

/**
 * Provides string messages for enumerated message types. Messages are read
 * from the cache resource bundle, and can contain {0} style parameters which
 * are replaced by the arguments of the getMessage() overload taking arguments.
 *
 */
public enum MessageTypeCache {
	CACHE_FILE_CORRUPTED,
	CACHE_FILE_ERROR,
	CACHE_COMPRESS_FAILURE,
	CACHE_ENCRYPTION_FAILURE,
	CACHE_ENTRY_FAILED_READ;

	private static final MessageBundle resource =
		new MessageBundle("com.ibm.java.diagnostics.core.messages.cache"); //$NON-NLS-1$

	/**
	 * @return the message, or the constant's name in brackets if the bundle has none
	 */
	public String getMessage() {
		return resource.getMessage(this);
	}

	/**
	 * @param arguments the values of the message's {0} style parameters
	 * @return the message with the arguments filled in
	 */
	public String getMessage(Object... arguments) {
		return resource.getMessage(this, arguments);
	}
}
