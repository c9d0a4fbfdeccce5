package com.torrotro.deployit.engine.api.dto;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;

import java.util.List;

/**
 * A configuration item with the validation messages found on it; written as the item plus its messages.
 */
public class ValidatedConfigurationItem {

    private final ConfigurationItem wrapped;

    private final List<ValidationMessage> validations;

    public ValidatedConfigurationItem(ConfigurationItem wrapped, List<ValidationMessage> validations) {
        this.wrapped = wrapped;
        this.validations = validations;
    }

    public ConfigurationItem getWrapped() {
        return wrapped;
    }

    public List<ValidationMessage> getValidations() {
        return validations;
    }
}
