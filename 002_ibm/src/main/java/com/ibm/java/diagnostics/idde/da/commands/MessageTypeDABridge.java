/*
 * Each constant's name is a key into the dabridge resource bundle, and the text found there is
 * filled in with MessageFormat arguments.
 */
package com.ibm.java.diagnostics.idde.da.commands;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public enum MessageTypeDABridge {
	
	COMMAND_COMPLETE_TIME, ERROR_COMMAND_FAILED;

	private static final String bundleName = "com.ibm.java.diagnostics.idde.da.commands.dabridge"; //$NON-NLS-1$

	private static final ResourceBundle resource;
	static {
		resource = ResourceBundle.getBundle(bundleName);
	}
	public String getMessage() {
		try {
			return resource.getString(name());
		} catch (MissingResourceException e) {
			// A missing key gives, for example, "[ERROR_COMMAND_FAILED]" instead of an exception.
			return '[' + name() + ']';
		}
	}
	public String getMessage(Object... arguments) {
		return MessageFormat.format(getMessage(), arguments);
	}
}
