package com.ibm.java.diagnostics.core.security;

/**
 * Thrown when encryption or decryption fails or can't be set up.
 */
public class SecurityException extends Exception {

    private static final long serialVersionUID = -2903432458107212457L;

    public SecurityException(final String message) {
        super(message);
    }

    public SecurityException(final Throwable cause) {
        super(cause);
    }

    public SecurityException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
