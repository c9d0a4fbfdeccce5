/*
 * Exposes one fixed 128-bit AES key as a shared constant named the default password encryption
 * key.
 */
package com.torrotro.deployit.util;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public interface DeployitKeys {
    // 128-bit AES key
    public static final SecretKey DEFAULT_PASSWORD_ENCRYPTION_KEY = new SecretKeySpec(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, "AES");
}
