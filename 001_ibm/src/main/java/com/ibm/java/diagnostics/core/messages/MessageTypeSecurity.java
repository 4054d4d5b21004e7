package com.ibm.java.diagnostics.core.messages;

/**
 * Provides string messages for enumerated message types. Messages are read
 * from the security resource bundle, and can contain {0} style parameters which
 * are replaced by the arguments of the getMessage() overload taking arguments.
 *
 */
public enum MessageTypeSecurity {
	ERROR_ALREADY_INITIALISED,
	ERROR_INVALID_TOKEN_LENGTH;

	private static final MessageBundle resource =
		new MessageBundle("com.ibm.java.diagnostics.core.messages.security"); //$NON-NLS-1$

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
