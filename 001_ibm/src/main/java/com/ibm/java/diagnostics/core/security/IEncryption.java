package com.ibm.java.diagnostics.core.security;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encrypts and decrypts files, streams and byte arrays with one key.
 */
public interface IEncryption {

    public void encrypt(File from, File to) throws SecurityException;

    public void encrypt(InputStream from, File to) throws SecurityException;

    public void decrypt(File from, OutputStream to) throws SecurityException;

    public void decrypt(File from, File to) throws SecurityException;

    public void encrypt(InputStream from, OutputStream to) throws SecurityException;

    public void decrypt(InputStream from, OutputStream to) throws SecurityException;

    public byte[] encrypt(InputStream in) throws SecurityException;

    public byte[] decrypt(InputStream in) throws SecurityException;

    /**
     * @return a stream that encrypts what is written to it into output
     */
    public OutputStream getCipherOutputStream(OutputStream output) throws SecurityException;

    /**
     * @return a stream that decrypts what it reads from input
     */
    public InputStream getCipherInputStream(InputStream input) throws SecurityException;

    /**
     * @return the token to keep so that what was encrypted can be decrypted later
     */
    public ISecurityToken getToken();
}
