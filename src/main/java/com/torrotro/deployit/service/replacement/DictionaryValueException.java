package com.torrotro.deployit.service.replacement;

/**
 * A value could not be resolved against the dictionaries, or resolved to a value it may not take.
 */
@SuppressWarnings("serial")
public class DictionaryValueException extends Exception {

    public DictionaryValueException(String messageFormat, Object... args) {
        super(String.format(messageFormat, args));
    }
}
