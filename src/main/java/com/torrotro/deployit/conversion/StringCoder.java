package com.torrotro.deployit.conversion;

import java.nio.charset.Charset;
import java.util.Base64;

/**
 * Two-way encoding of the keystore passwords in the configuration file, so they are not stored
 * as plain text. Null stays null.
 */
public class StringCoder {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String encode(String text) {
        return text == null ? null : Base64.getEncoder().encodeToString(text.getBytes(UTF8));
    }

    public static String decode(String encoded) {
        return encoded == null ? null : new String(Base64.getDecoder().decode(encoded), UTF8);
    }
}
