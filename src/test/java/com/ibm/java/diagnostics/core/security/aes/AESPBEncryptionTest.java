/*
 * Checks AESPBEncryption through its IPBEncryption interface. A second instance built from the
 * first one's password and hex token must decrypt everything the first encrypts, in file, stream
 * and byte-array forms. A wrong password makes decryption throw, init is accepted only once per
 * instance, and tokens shorter than their own header says are refused. restored() builds an
 * instance from a password and a token, giving the second side of each round trip.
 */
package com.ibm.java.diagnostics.core.security.aes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.ibm.java.diagnostics.core.messages.MessageTypeSecurity;
import com.ibm.java.diagnostics.core.security.IPBEncryption;
import com.ibm.java.diagnostics.core.security.SecurityException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AESPBEncryptionTest {

    /** A token of a 16 byte salt and no init vector, so that the keys made from it are the same on every run. */
    private static final String FIXED_TOKEN = String.format("%016x", 16L << 32) + "000102030405060708090a0b0c0d0e0f";

    /**
     * Longer than one 16-byte AES block, so each round trip covers more than a single block.
     */
    private static final byte[] PLAIN = "heap dump analysis results, more than one AES block long".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static IPBEncryption restored(String password, String token) throws SecurityException {
        IPBEncryption enc = new AESPBEncryption();
        enc.init(password, token);
        return enc;
    }

    @Test
    public void tokenOfFirstInitDecryptsInEveryForm() throws Exception {
        IPBEncryption first = new AESPBEncryption();
        first.init("secret");
        // The token is taken in hex form after the first init, which is the form that
        // init(password, token) reads back on the second instance.
        String token = first.getToken().toHex();
        IPBEncryption second = restored("secret", token);

        File plain = tmp.newFile();
        Files.write(plain.toPath(), PLAIN);
        File encrypted = tmp.newFile();
        File decrypted = tmp.newFile();

        // file to file
        first.encrypt(plain, encrypted);
        // The ciphertext must differ from the plaintext, so an encryption that copied its input
        // would fail here.
        assertFalse(Arrays.equals(PLAIN, Files.readAllBytes(encrypted.toPath())));
        second.decrypt(encrypted, decrypted);
        assertArrayEquals(PLAIN, Files.readAllBytes(decrypted.toPath()));

        // stream to file, then file to stream
        first.encrypt(new ByteArrayInputStream(PLAIN), encrypted);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        second.decrypt(encrypted, out);
        assertArrayEquals(PLAIN, out.toByteArray());

        // stream to stream
        ByteArrayOutputStream cipherText = new ByteArrayOutputStream();
        first.encrypt(new ByteArrayInputStream(PLAIN), cipherText);
        out = new ByteArrayOutputStream();
        second.decrypt(new ByteArrayInputStream(cipherText.toByteArray()), out);
        assertArrayEquals(PLAIN, out.toByteArray());

        // stream to bytes
        byte[] bytes = first.encrypt(new FileInputStream(plain));
        assertArrayEquals(PLAIN, second.decrypt(new ByteArrayInputStream(bytes)));
    }

    @Test(expected = SecurityException.class)
    public void wrongPasswordFailsToDecrypt() throws Exception {
        // Both instances share FIXED_TOKEN, so only the password differs between encryption and
        // decryption; the test expects SecurityException from decrypt.
        byte[] bytes = restored("right", FIXED_TOKEN).encrypt(new ByteArrayInputStream(PLAIN));
        restored("wrong", FIXED_TOKEN).decrypt(new ByteArrayInputStream(bytes));
    }

    @Test
    public void secondInitIsRefused() throws Exception {
        IPBEncryption enc = new AESPBEncryption();
        enc.init("secret");
        String token = enc.getToken().toHex();
        try {
            // Both init forms are refused on an instance that is already initialised, each with
            // ERROR_ALREADY_INITIALISED.
            enc.init("secret");
            fail("second init accepted");
        } catch (SecurityException e) {
            assertEquals(MessageTypeSecurity.ERROR_ALREADY_INITIALISED.getMessage(), e.getMessage());
        }
        try {
            enc.init("secret", token);
            fail("second init with a token accepted");
        } catch (SecurityException e) {
            assertEquals(MessageTypeSecurity.ERROR_ALREADY_INITIALISED.getMessage(), e.getMessage());
        }
    }

    @Test
    public void tokenOfWrongLengthIsRefused() throws Exception {
        // shorter than the length header, and shorter than the lengths its header gives
        for (String token : new String[] { "0000001000", FIXED_TOKEN.substring(0, FIXED_TOKEN.length() - 2) }) {
            try {
                // Dropping the last two hex digits leaves the token one byte short of the 16 salt
                // bytes its header announces.
                restored("secret", token);
                fail("token accepted: " + token);
            } catch (java.lang.SecurityException e) {
                assertEquals(MessageTypeSecurity.ERROR_INVALID_TOKEN_LENGTH.getMessage(), e.getMessage());
            }
        }
    }
}
