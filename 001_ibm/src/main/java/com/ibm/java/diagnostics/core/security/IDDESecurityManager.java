package com.ibm.java.diagnostics.core.security;

/**
 * Holds the encryption that the caches use for their encrypted entries.
 */
public class IDDESecurityManager {

    private static IEncryption encryption = null;

    /**
     * @return the encryption the caches use, or null when none is set
     */
    public static IEncryption getEncrytionObject() {
        return encryption;
    }

    /**
     * @param value the encryption the caches use from now on, or null for none
     */
    public static void setEncrytionObject(final IEncryption value) {
        encryption = value;
    }
}
