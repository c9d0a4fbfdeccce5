package com.torrotro.deployit.repository;

import java.util.Map;

import com.google.common.collect.Maps;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

/**
 * The items read so far in one read, by id: an item met twice (or in a cycle of references) is
 * read once and shared.
 */
public class NodeReaderContext {

    private final Map<String, ConfigurationItem> items = Maps.newHashMap();

    ConfigurationItem get(String id) {
        return items.get(id);
    }

    void put(ConfigurationItem item) {
        items.put(item.getId(), item);
    }
}
