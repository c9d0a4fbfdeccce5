package com.torrotro.deployit.core.api.dto;

/**
 * A validation message, about a property when it names one.
 */
public class Message {

    private final String propertyName;

    private final String message;

    public Message(String propertyName, String message) {
        this.propertyName = propertyName;
        this.message = message;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getMessage() {
        return message;
    }
}
