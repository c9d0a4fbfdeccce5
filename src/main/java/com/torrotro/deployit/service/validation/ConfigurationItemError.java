package com.torrotro.deployit.service.validation;

import com.torrotro.deployit.plugin.api.validation.ValidationMessage;

/**
 * What the validator found wrong with a property of a configuration item.
 */
public class ConfigurationItemError extends ValidationMessage {

    public ConfigurationItemError(String ciId, String propertyName, String message) {
        super(ciId, propertyName, message);
    }
}
