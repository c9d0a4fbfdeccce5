package com.torrotro.deployit.core;

import com.google.common.base.Objects;

/**
 * A string property value. Equal to any StringValue with the same text, encrypted or not.
 */
public class StringValue {

    private final String value;

    public StringValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringValue && Objects.equal(value, ((StringValue) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
