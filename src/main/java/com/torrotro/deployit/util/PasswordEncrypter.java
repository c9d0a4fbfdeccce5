/*
 * Holds one process-wide encrypter in a volatile static field that init replaces, so threads
 * calling getInstance afterwards see the new key. The ensure methods decide by the prefix alone:
 * ensureEncrypted passes null and already prefixed text through, and ensureDecrypted passes
 * unprefixed text through, so calling either twice changes nothing more.
 */
package com.torrotro.deployit.util;

import java.nio.charset.Charset;
import java.util.Base64;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * Encrypts passwords with the AES key of the repository keystore. An encrypted value is
 * "{b64}" followed by the Base64 of the cipher text. Until {@link #init(SecretKey)} is called the
 * default key of {@link DeployitKeys} is used.
 */
public class PasswordEncrypter {

    private static final String PREFIX = "{b64}";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static volatile PasswordEncrypter instance = new PasswordEncrypter(DeployitKeys.DEFAULT_PASSWORD_ENCRYPTION_KEY);

    private final SecretKey key;

    private PasswordEncrypter(SecretKey key) {
        this.key = key;
    }

    public static void init(SecretKey key) {
        instance = new PasswordEncrypter(key);
    }

    public static PasswordEncrypter getInstance() {
        return instance;
    }

    public boolean isEncrypted(String text) {
        return text != null && text.startsWith(PREFIX);
    }

    public String encrypt(String plainText) {
        return PREFIX + Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, plainText.getBytes(UTF8)));
    }

    public String decrypt(String encrypted) {
        // decrypt does not check the prefix and always drops the first five characters, so call it
        // only on text isEncrypted accepts, as ensureDecrypted does.
        byte[] cipherText = Base64.getDecoder().decode(encrypted.substring(PREFIX.length()));
        return new String(cipher(Cipher.DECRYPT_MODE, cipherText), UTF8);
    }

    public String ensureEncrypted(String text) {
        return text == null || isEncrypted(text) ? text : encrypt(text);
    }

    public String ensureDecrypted(String text) {
        // isEncrypted is false for null, so null comes back unchanged.
        return isEncrypted(text) ? decrypt(text) : text;
    }

    private byte[] cipher(int mode, byte[] input) {
        try {
            // A new Cipher is made on every call because Cipher instances keep state between
            // calls. For example, encrypting "secret" pads its 6 bytes to one 16-byte block, which
            // Base64 writes as 24 characters after the prefix. Any GeneralSecurityException, such
            // as bad padding when decrypting with another key, is rethrown unchecked.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, key);
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new DeployitKeyStoreException(e);
        }
    }
}
