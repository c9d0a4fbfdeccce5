package com.torrotro.deployit.plugin.api.validation;

/**
 * A validation failure of a configuration item, or of one of its properties.
 */
public class ValidationMessage {

    private final String ciId;
    private final String propertyName;
    private final String message;

    /** The property name may be null for a message about the whole item. */
    public ValidationMessage(String ciId, String propertyName, String message) {
        this.ciId = ciId;
        this.propertyName = propertyName;
        this.message = message;
    }

    public String getCiId() {
        return ciId;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return ciId + (propertyName == null ? "" : "." + propertyName) + ": " + message;
    }
}
