/*
 * Stand-in for the record-I/O library's RecordIORuntimeException (com.ibm.recordio), which can't be had.
 * Only the members that the project calls: the message is the text of a key in a resource bundle.
 */
package com.ibm.recordio;

import java.util.ResourceBundle;

public class RecordIORuntimeException extends RuntimeException {

	/**
	 * @param bundleName the base name of the bundle holding the message
	 * @param key the key of the message in that bundle
	 */
	public RecordIORuntimeException(String bundleName, String key) {
		super(ResourceBundle.getBundle(bundleName).getString(key));
	}
}
