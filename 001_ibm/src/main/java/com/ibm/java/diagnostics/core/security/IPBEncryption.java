package com.ibm.java.diagnostics.core.security;

/**
 * An encryption whose key is made from a password.
 */
public interface IPBEncryption extends IEncryption {

    /**
     * Restore the token of an earlier encryption
     * @param token the token's hex string
     */
    public void setToken(String token) throws SecurityException;

    /**
     * Make the key from the password and the token of an earlier encryption, to decrypt what it encrypted
     * @throws SecurityException if the encryption is already initialised
     */
    public void init(String password, String token) throws SecurityException;

    /**
     * Make the key from the password, with a new token unless one was set
     * @throws SecurityException if the encryption is already initialised
     */
    public void init(String password) throws SecurityException;
}
