package com.ibm.java.diagnostics.core.messages;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The resource bundle behind a message enum. Messages are keyed by the enum constant's name, and can
 * contain {0} style parameters which are replaced by the arguments given.
 */
class MessageBundle {

	private final ResourceBundle resource;

	/**
	 * @param bundleName the bundle; a missing bundle makes the enum that loads it unusable
	 */
	MessageBundle(String bundleName) {
		resource = ResourceBundle.getBundle(bundleName);
	}

	/**
	 * Fetch a message from the resource bundle. If there is no string for
	 * this value, it will be denoted by rendering the key value name
	 * @return the string to show
	 */
	String getMessage(Enum<?> key) {
		try {
			return resource.getString(key.name());
		} catch (MissingResourceException e) {
			return new StringBuilder().append('[').append(key.name()).append(']').toString(); //$NON-NLS-1$
		}
	}

	/**
	 * Fetch a message from the resource bundle, adding parameters.
	 * @param arguments The list of parameters to add to the message
	 * @return the string to show
	 */
	String getMessage(Enum<?> key, Object... arguments) {
		return MessageFormat.format(getMessage(key), arguments);
	}
}
