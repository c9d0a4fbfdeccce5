package com.torrotro.deployit.service.validation;

import com.google.common.collect.Lists;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Checks a configuration item against its type: every required property has a value (a text not blank, a collection
 * or map not empty), and every referred item is of the property's type. A referred item that is among the items
 * checked together is taken from them.
 */
@Component
public class Validator {

    public List<ValidationMessage> validate(ConfigurationItem ci, ConfigurationItem[] checkedTogether) {
        return validate(ci, Arrays.asList(checkedTogether));
    }

    public List<ValidationMessage> validate(ConfigurationItem ci, List<ConfigurationItem> checkedTogether) {
        List<ValidationMessage> messages = Lists.newArrayList();
        for (PropertyDescriptor pd : ci.getType().getDescriptor().getPropertyDescriptors()) {
            Object value = pd.get(ci);
            if (pd.isRequired() && isEmpty(value)) {
                messages.add(new ConfigurationItemError(ci.getId(), pd.getName(), "Value is required"));
            }
            if (pd.getReferencedType() == null || value == null) {
                continue;
            }
            for (Object referred : value instanceof Collection ? (Collection<?>) value : Collections.singleton(value)) {
                ConfigurationItem item = among(referred, checkedTogether);
                if (item == null || !item.getType().getDescriptor().isAssignableTo(pd.getReferencedType())) {
                    messages.add(new ConfigurationItemError(ci.getId(), pd.getName(), String.format("%s is not a %s", item == null ? referred : item.getId(), pd.getReferencedType())));
                }
            }
        }
        return messages;
    }

    private static boolean isEmpty(Object value) {
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return value == null || value.toString().trim().length() == 0;
    }

    /** The item itself, or the one checked together with the same id; null when it is no configuration item. */
    private static ConfigurationItem among(Object referred, List<ConfigurationItem> checkedTogether) {
        if (!(referred instanceof ConfigurationItem)) {
            return null;
        }
        for (ConfigurationItem each : checkedTogether) {
            if (each.getId() != null && each.getId().equals(((ConfigurationItem) referred).getId())) {
                return each;
            }
        }
        return (ConfigurationItem) referred;
    }
}
