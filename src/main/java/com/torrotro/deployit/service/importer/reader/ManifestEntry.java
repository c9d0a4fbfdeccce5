package com.torrotro.deployit.service.importer.reader;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;
import java.util.SortedMap;
import java.util.jar.Attributes;

/**
 * A named section of the manifest: "CI-<property>" holds a value, "CI-<property>-EntryValue-<n>"
 * (n from 1) the items of a collection, "CI-<property>-<key>" the entries of a map.
 */
public class ManifestEntry {

    static final String ENTRY_VALUE = "-EntryValue-";

    private final String name;
    private final Attributes attributes;

    ManifestEntry(String name, Attributes attributes) {
        this.name = name;
        this.attributes = attributes;
    }

    public String getName() {
        return name;
    }

    /** Null when the attribute is absent. */
    public String getValue(String attribute) {
        return attributes.getValue(attribute);
    }

    /** The collection's items in the order of their numbers. */
    public Collection<String> getStrings(String property) {
        String prefix = DeployableConfigurationItemReader.CI + property + ENTRY_VALUE;
        SortedMap<Integer, String> items = Maps.newTreeMap();
        for (Map.Entry<Object, Object> each : attributes.entrySet()) {
            String key = each.getKey().toString();
            if (key.regionMatches(true, 0, prefix, 0, prefix.length()) && key.substring(prefix.length()).matches("\\d+")) {
                items.put(Integer.valueOf(key.substring(prefix.length())), (String) each.getValue());
            }
        }
        return items.values();
    }

    public Map<String, String> getMap(String property) {
        String prefix = DeployableConfigurationItemReader.CI + property + "-";
        Map<String, String> map = Maps.newLinkedHashMap();
        for (Map.Entry<Object, Object> each : attributes.entrySet()) {
            String key = each.getKey().toString();
            if (key.regionMatches(true, 0, prefix, 0, prefix.length())) {
                map.put(key.substring(prefix.length()), (String) each.getValue());
            }
        }
        return map;
    }
}
