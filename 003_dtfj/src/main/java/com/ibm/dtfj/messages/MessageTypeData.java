package com.ibm.dtfj.messages;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Provides string messages for enumerated message types. Messages are read
 * from the data resource bundle, and can contain {0} style parameters which
 * are replaced by the arguments of the getMessage() overload taking arguments.
 *
 */
public enum MessageTypeData {
	MODEL_CORRUPT_HEAP,
	CORRUPT_CLASS,
	ERROR_CLASSLOADER_STORE,
	ERROR_CLASSLOADER_CORRUPT,
	ERROR_CLASS_CORRUPT,
	ERROR_STORING_CLASSLOADERS,
	ERROR_CLASS_NOTFOUND;

	private static final String bundleName = "com.ibm.dtfj.messages.data"; //$NON-NLS-1$
	/**
	 * Loaded once when the enum initialises; a missing bundle makes every constant unusable.
	 */
	private static final ResourceBundle resource =
        ResourceBundle.getBundle(bundleName);

	/**
	 * Fetch a message from the resource bundle. If there is no string for
	 * this value, it will be denoted by rendering the key value name
	 * @return the string to show
	 */
	public String getMessage() {
		try {
			// Keys are the constant names exactly, so renaming a constant means renaming its
			// bundle key.
			return resource.getString(this.name());
		} catch (MissingResourceException e) {
			// A missing key renders as, for example, "[CORRUPT_CLASS]" instead of throwing.
			return new StringBuilder().append('[').append(this.name()).append(']').toString(); //$NON-NLS-1$
		}
	}	
	
	/**
	 * Fetch a message from the resource bundle, adding parameters.
	 * If there is no string for this value, it will be denoted
	 * by rendering the key value name
	 * @param arguments The list of parameters to add to the message. The 
	 *  contents of which will replace variables in the message data
	 * @return the string to show
	 */
	public String getMessage(Object... arguments) {
		// The bracketed fallback also goes through MessageFormat, and single quotes in messages
		// act as MessageFormat quoting.
		return MessageFormat.format(getMessage(), arguments);
	}


}
