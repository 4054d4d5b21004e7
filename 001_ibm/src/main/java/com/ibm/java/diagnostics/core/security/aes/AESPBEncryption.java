/*
 * Derives an AES key from a password with PBKDF2WithHmacSHA1 and gives the base class a cipher set
 * up with that key. A first init with only a password draws a random salt and builds a token from
 * it; a later init with the same password and that token's string reuses the salt, so the same key
 * comes back for decryption. Each instance creates one Cipher, and every getCipher call
 * re-initialises it, so init must run before any encrypt or decrypt.
 */
package com.ibm.java.diagnostics.core.security.aes;

import com.ibm.java.diagnostics.core.LoggerFactory;
import com.ibm.java.diagnostics.core.messages.MessageTypeSecurity;
import com.ibm.java.diagnostics.core.security.IPBEncryption;
import com.ibm.java.diagnostics.core.security.ISecurityToken;
import com.ibm.java.diagnostics.core.security.SecurityException;

import java.security.Key;
import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESPBEncryption extends AESEncryption implements IPBEncryption {

    private Key key = null;
    private AESPBToken token = null;

    private final Cipher cipher;

    private static final Logger logger = LoggerFactory.getLoggerFor(LoggerFactory.loggers.SECURITY);

    public AESPBEncryption() throws SecurityException {
        super();

        try {
            cipher = Cipher.getInstance(ALGORITHM + ALGORITHM_OPTIONS);
        } catch (final Exception e) {
            throw new SecurityException(e);
        }
    }

    @Override
    protected Cipher getCipher(final int mode) throws SecurityException {

        try {
            // A token with no IV takes the two-argument init. Before init the token is null, and
            // the resulting NullPointerException is rethrown as SecurityException.
            if (token.getInitVector() == null) {
                cipher.init(mode, key);
            } else {
                cipher.init(mode, key, token.getInitVector());
            }

            return cipher;
        } catch (final Exception e) {
            throw new SecurityException(e);
        }
    }

    /**
     * Only parses the token and leaves the key alone, so it must come before init(password) for
     * the stored salt to be reused.
     */
    @Override
    public void setToken(final String token) throws SecurityException {

        this.token = new AESPBToken(token);
    }

    @Override
    public ISecurityToken getToken() {

        return token;
    }

    @Override
    public void init(final String password, final String token) throws SecurityException {

        // Key and token are fixed once set, so a second init on the same instance is refused.
        if (key != null) {
            throw new SecurityException(MessageTypeSecurity.ERROR_ALREADY_INITIALISED.getMessage());
        }

        setToken(token);
        init(password);
    }

    @Override
    public void init(final String password) throws SecurityException {

        if (key != null) {
            throw new SecurityException(MessageTypeSecurity.ERROR_ALREADY_INITIALISED.getMessage());
        }

        try {
            final SecureRandom srng = SecureRandom.getInstance("SHA1PRNG");

            byte[] salt = new byte[SALT_SIZE];

            // Reusing the token's salt lets the same password reproduce the earlier key.
            if (token != null) {
                salt = token.getSalt();
            } else {
                srng.nextBytes(salt);
            }

            final PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATION_COUNT, KEY_SIZE);

            final SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

            final Key intermediate = keyfactory.generateSecret(spec);

            // Clears the spec's copy of the password once the secret has been derived.
            spec.clearPassword();

            // Re-wraps the derived bytes so that Cipher.init receives a key tagged as AES.
            key = new SecretKeySpec(intermediate.getEncoded(), ALGORITHM);

            // Only a fresh salt needs a new token. The cipher is initialised for encryption first
            // so the token can record whatever IV the cipher reports.
            if (token == null) {
                cipher.init(Cipher.ENCRYPT_MODE, key);
                token = new AESPBToken(salt, cipher);
            }
        } catch (final Exception e) {
            logger.log(Level.WARNING, "AESPBEncryption init", e);
            throw new SecurityException("Failed to initialise key, encryption and decryption services are not available.", e);
        }
    }
}
