package com.ibm.java.diagnostics.core.messages;

/**
 * Provides string messages for enumerated message types. Messages are read
 * from the data resource bundle, and can contain {0} style parameters which
 * are replaced by the arguments of the getMessage() overload taking arguments.
 *
 */
public enum MessageTypeData {
	MODEL_CORRUPT_HEAP,
	MODEL_CORRUPT_ITEMS,
	ERROR_STORING_CLASSLOADERS,
	ERROR_INCONSISTENT_TREE,
	ERROR_INVALID_ID,
	ERROR_INVALID_OBJECT_ID,
	ERROR_CLASS_NOTFOUND;

	private static final MessageBundle resource =
		new MessageBundle("com.ibm.java.diagnostics.core.messages.data"); //$NON-NLS-1$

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
