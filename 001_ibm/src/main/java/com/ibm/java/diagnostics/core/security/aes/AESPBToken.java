/*
 * Holds the salt and initialisation vector needed to rebuild a password-based key and cipher, and
 * converts them to and from a hex string. The string starts with 16 hex digits of a long: its high
 * 32 bits give the salt length in bytes and its low 32 bits the IV length. The salt digits follow,
 * then the IV digits, two per byte. For example, a 256-byte salt with no IV gives the header
 * 0000010000000000 and a 528-character string.
 */
package com.ibm.java.diagnostics.core.security.aes;

import com.ibm.java.diagnostics.core.messages.MessageTypeSecurity;
import com.ibm.java.diagnostics.core.security.ISecurityToken;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

public class AESPBToken implements ISecurityToken {

    private static final long serialVersionUID = 6479037247836574510L;

    private final byte[] salt;
    private final byte[] initVector;

    private String hex = null;

    public AESPBToken(final byte[] salt, final Cipher cipher) {

        this.salt = new byte[salt.length];

        System.arraycopy(salt, 0, this.salt, 0, salt.length);

        if (cipher.getIV() == null) {
            initVector = new byte[0];
        } else {
            initVector = new byte[cipher.getIV().length];
            System.arraycopy(cipher.getIV(), 0, initVector, 0, initVector.length);
        }
    }

    public AESPBToken(final String token) throws SecurityException {

        // A shorter string cannot hold the 16-digit length header.
        if (token.length() < 16) {
            throw new SecurityException(MessageTypeSecurity.ERROR_INVALID_TOKEN_LENGTH.getMessage());
        }

        // A header whose first digit is 8 or above exceeds Long.MAX_VALUE, so parseLong throws
        // NumberFormatException rather than SecurityException.
        final long size = Long.parseLong(token.substring(0, 16), 16);

        final int saltLen = (int) (size >> 32);
        final int initVectorLen = (int) (size & ~0L);

        // The length must match the header exactly. In the example above, (256 + 0) * 2 + 16 =
        // 528.
        if (((saltLen + initVectorLen) * 2) + 16 != token.length()) {
            throw new SecurityException(MessageTypeSecurity.ERROR_INVALID_TOKEN_LENGTH.getMessage());
        }

        final int pos = 16 + (saltLen * 2);

        String hex = token.substring(16, pos);

        salt = hexToArray(hex);

        // With a zero IV length the salt runs to the end of the string and the IV stays empty.
        if (pos < token.length()) {
            hex = token.substring(pos);
            initVector = hexToArray(hex);
        } else {
            initVector = new byte[0];
        }
    }

    public String toHex() {

        // The fields never change after construction, so the first result is cached.
        if (hex == null) {
            final long size = ((long) salt.length << 32) | initVector.length;

            hex = String.format("%016x", size) + arrayToHex(salt) + arrayToHex(initVector);
        }

        return hex;
    }

    private String arrayToHex(final byte[] array) {

        final StringBuffer data = new StringBuffer(array.length * 2);

        for (int i = 0; i < array.length; i++) {
            // Each byte becomes two unsigned digits, so -1 is written as ff.
            data.append(String.format("%02x", array[i]));
        }

        return data.toString();
    }

    private byte[] hexToArray(final String hex) {

        final byte[] data = new byte[hex.length() / 2];

        for (int i = 0, start = 0; i < data.length; start += 2, i++) {
            final String number = hex.substring(start, start + 2);
            // parseInt yields 0 to 255 and the cast wraps, so ff becomes -1. An odd trailing digit
            // is dropped because the array length is halved.
            data[i] = (byte) Integer.parseInt(number, 16);
        }

        return data;
    }

    public byte[] getSalt() {

        // Returns a copy so that callers cannot change the stored salt.
        final byte[] salt = new byte[this.salt.length];

        System.arraycopy(this.salt, 0, salt, 0, salt.length);

        return salt;
    }

    public IvParameterSpec getInitVector() {

        // A null result tells getCipher to initialise without an IV.
        if (initVector.length == 0) {
            return null;
        }

        final IvParameterSpec spec = new IvParameterSpec(initVector);

        return spec;
    }
}
