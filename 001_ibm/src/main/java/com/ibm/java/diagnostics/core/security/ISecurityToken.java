package com.ibm.java.diagnostics.core.security;

import java.io.Serializable;

/**
 * What an encryption needs besides its password to decrypt what it encrypted, such as the salt.
 */
public interface ISecurityToken extends Serializable {

    /**
     * @return the token as a hex string, which restores it in {@link IPBEncryption#init(String, String)}
     */
    public String toHex();
}
