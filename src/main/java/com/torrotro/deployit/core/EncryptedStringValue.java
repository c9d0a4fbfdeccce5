/*
 * Wraps a string exactly as StringValue does; only the type differs.
 */
package com.torrotro.deployit.core;

public class EncryptedStringValue extends StringValue {
    public EncryptedStringValue(String s) {
        super(s);
    }
}
