package com.ibm.java.diagnostics.core.security.aes;

import com.ibm.java.diagnostics.core.LoggerFactory;
import com.ibm.java.diagnostics.core.security.IEncryption;
import com.ibm.java.diagnostics.core.security.SecurityException;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

public abstract class AESEncryption implements IEncryption {

    protected static final String ALGORITHM = "AES";

    protected static final String ALGORITHM_OPTIONS = "/ECB/PKCS5Padding";

    protected static final int SALT_SIZE = 256;

    protected static final int ITERATION_COUNT = 1000;

    protected static final int KEY_SIZE = 128;

    private static final Logger logger = LoggerFactory.getLoggerFor(LoggerFactory.loggers.SECURITY);

    /**
     * Encrypts the contents of the source file and writes the result to the destination file.
     */
    @Override
    public void encrypt(final File from, final File to) throws SecurityException {

        encrypt(from, to, Cipher.ENCRYPT_MODE);
    }

    /**
     * Encrypts the contents of the source input stream and writes the result to the destination file.
     */
    @Override
    public void encrypt(final InputStream from, final File to) throws SecurityException {

        encrypt(from, to, Cipher.ENCRYPT_MODE);
    }

    /**
     * Decrypts the contents of the source file and writes the result to the destination output stream.
     */
    @Override
    public void decrypt(final File from, final OutputStream to) throws SecurityException {

        decrypt(from, to, Cipher.DECRYPT_MODE);
    }

    /**
     * Decrypts the contents of the source file and writes the result to the destination file.
     */
    @Override
    public void decrypt(final File from, final File to) throws SecurityException {

        decrypt(from, to, Cipher.DECRYPT_MODE);
    }

    /**
     * Encrypts the contents of the source input stream and writes the result to the destination output stream.
     * The input and output streams are closed.
     */
    @Override
    public void encrypt(final InputStream from, final OutputStream to) throws SecurityException {

        encrypt(from, to, Cipher.ENCRYPT_MODE);
    }

    /**
     * Decrypts the contents of the source input stream and writes the result to the destination output stream.
     * The input and output streams are closed.
     */
    @Override
    public void decrypt(final InputStream from, final OutputStream to) throws SecurityException {

        decrypt(from, to, Cipher.DECRYPT_MODE);
    }

    /**
     * Encrypts the contents of the source input stream and returns an encrypted byte array.
     * The supplied input stream is closed once encryption is complete. To preserve the key and any other
     * tokens, the {@link IEncryption#getToken()} method should be called.
     */
    @Override
    public byte[] encrypt(final InputStream in) throws SecurityException {

        return encrypt(in, Cipher.ENCRYPT_MODE);
    }

    /**
     * Decrypts the contents of the source input stream and returns an unencrypted byte array.
     */
    @Override
    public byte[] decrypt(final InputStream in) throws SecurityException {

        return decrypt(in, Cipher.DECRYPT_MODE);
    }

    protected void encrypt(final File from, final File to, final int mode) throws SecurityException {

        FileInputStream in = null;
        try {
            in = new FileInputStream(from);
            final FileOutputStream out = new FileOutputStream(to);

            encrypt(in, out, mode);
        } catch (final IOException e) {
            close(in);
            throw new SecurityException(e);
        }
    }

    protected void encrypt(final InputStream from, final File to, final int mode) throws SecurityException {

        try {
            final FileOutputStream out = new FileOutputStream(to);

            encrypt(from, out, mode);
        } catch (final IOException e) {
            throw new SecurityException(e);
        }
    }

    protected void decrypt(final File from, final OutputStream to, final int mode) throws SecurityException {

        try {
            final FileInputStream in = new FileInputStream(from);

            decrypt(in, to, mode);
        } catch (final IOException e) {
            throw new SecurityException(e);
        }
    }

    protected void encrypt(final InputStream from, final OutputStream to, final int mode) throws SecurityException {

        try {
            final byte[] data = encrypt(from, mode);
            to.write(data);
        } catch (final IOException e) {
            throw new SecurityException(e);
        } finally {
            close(to);
        }
    }

    protected void decrypt(final InputStream from, final OutputStream to, final int mode) throws SecurityException {

        try {
            final byte[] data = decrypt(from, mode);
            to.write(data);
        } catch (final IOException e) {
            throw new SecurityException(e);
        } finally {
            close(to);
        }
    }

    public CipherOutputStream getCipherOutputStream(final OutputStream output) throws SecurityException {

        CipherOutputStream cos = null;

        final Cipher cipher = getCipher(Cipher.ENCRYPT_MODE);

        cos = new CipherOutputStream(output, cipher);

        return cos;
    }

    public CipherInputStream getCipherInputStream(final InputStream input) throws SecurityException {

        CipherInputStream cis = null;

        final Cipher cipher = getCipher(Cipher.DECRYPT_MODE);

        cis = new CipherInputStream(input, cipher);

        return cis;
    }

    protected byte[] encrypt(final InputStream in, final int mode) throws SecurityException {

        CipherOutputStream cos = null;

        final byte[] buffer = new byte[4096];

        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final Cipher cipher = getCipher(mode);

            cos = new CipherOutputStream(out, cipher);

            int read = 0;

            while ((read = in.read(buffer)) != -1) {
                cos.write(buffer, 0, read);
            }

            cos.flush();

            close(cos);

            return out.toByteArray();
        } catch (final Exception e) {
            logger.log(Level.WARNING, "AESEncryption encrypt", e);
            throw new SecurityException("Failed to initialise key, encryption and decryption services are not available. " + e.toString(), e);
        } finally {
            close(in);
        }
    }

    protected void decrypt(final File from, final File to, final int mode) throws SecurityException {

        FileInputStream in = null;
        try {
            in = new FileInputStream(from);
            final FileOutputStream out = new FileOutputStream(to);

            decrypt(in, out, mode);
        } catch (final IOException e) {
            close(in);
            throw new SecurityException(e);
        }
    }

    protected byte[] decrypt(final InputStream in, final int mode) throws SecurityException {

        CipherInputStream cis = null;

        final byte[] buffer = new byte[4096];

        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final Cipher cipher = getCipher(mode);

            cis = new CipherInputStream(in, cipher);

            int read = 0;

            while ((read = cis.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }

            close(cis);

            return out.toByteArray();
        } catch (final Exception e) {
            logger.log(Level.WARNING, "AESEncryption decrypt", e);
            throw new SecurityException("Failed to initialise key, encryption and decryption services are not available. " + e.toString(), e);
        } finally {
            close(in);
        }
    }

    protected abstract Cipher getCipher(int mode) throws SecurityException;

    protected void close(final Closeable obj) {

        if (obj == null) {
            return;
        }

        try {
            obj.close();
        } catch (final IOException e) {

            // Do nothing.
        }
    }
}
