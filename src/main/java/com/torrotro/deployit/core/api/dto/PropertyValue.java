/*
 * Splits one name=value text into key and value when constructed, and rejects text with no '=' by
 * throwing IllegalArgumentException.
 */
package com.torrotro.deployit.core.api.dto;

/**
 * A property name and value, from query text "name=value".
 */
public class PropertyValue {

    private final String key;

    private final String value;

    public PropertyValue(String keyAndValue) {
        // The split is at the first '=', so "a=b=c" gives key "a" and value "b=c".
        int separator = keyAndValue.indexOf('=');
        if (separator < 0) {
            throw new IllegalArgumentException("Expected name=value but got " + keyAndValue);
        }
        this.key = keyAndValue.substring(0, separator);
        this.value = keyAndValue.substring(separator + 1);
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
