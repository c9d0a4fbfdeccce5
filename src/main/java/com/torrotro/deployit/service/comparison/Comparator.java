package com.torrotro.deployit.service.comparison;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.springframework.stereotype.Component;

/**
 * Compares configuration items with a reference item, property by property of the reference's type.
 */
@Component
public class Comparator {

    /**
     * The properties in which an item differs from the reference, each with the values of the reference and of every
     * item in turn, as text: a referred item by its id, a set in sorted order, no value as "", a password as stars.
     */
    public Map<String, List<String>> compare(ConfigurationItem reference, List<ConfigurationItem> items) {
        Map<String, List<String>> differences = Maps.newLinkedHashMap();
        for (PropertyDescriptor pd : reference.getType().getDescriptor().getPropertyDescriptors()) {
            Object referenceValue = comparable(reference, pd.getName());
            List<String> values = Lists.newArrayList(text(referenceValue, pd));
            boolean differs = false;
            for (ConfigurationItem item : items) {
                Object value = comparable(item, pd.getName());
                differs |= !Objects.equal(referenceValue, value);
                values.add(text(value, pd));
            }
            if (differs) {
                differences.put(pd.getName(), values);
            }
        }
        return differences;
    }

    private static Object comparable(ConfigurationItem ci, String propertyName) {
        PropertyDescriptor pd = ci.getType().getDescriptor().getPropertyDescriptor(propertyName);
        Object value = pd == null ? null : pd.get(ci);
        if (value instanceof ConfigurationItem) {
            return ((ConfigurationItem) value).getId();
        }
        if (value instanceof Collection) {
            Collection<String> texts = value instanceof Set ? Sets.<String>newTreeSet() : Lists.<String>newArrayList();
            for (Object each : (Collection<?>) value) {
                texts.add(each instanceof ConfigurationItem ? ((ConfigurationItem) each).getId() : String.valueOf(each));
            }
            return texts;
        }
        if (value instanceof Map) {
            return new TreeMap<String, Object>((Map<String, ?>) value);
        }
        return value;
    }

    private static String text(Object value, PropertyDescriptor pd) {
        if (value == null) {
            return "";
        }
        return pd.isPassword() ? "********" : value.toString();
    }
}
