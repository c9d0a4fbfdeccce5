/*
 * Holds the created items in a fixed-size list backed by the varargs array, so adding to or
 * removing from getCis throws.
 */
package com.torrotro.deployit.engine.spi.event;

import java.util.Arrays;
import java.util.List;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

/**
 * Published after configuration items were created.
 */
public class CisCreatedEvent {

    private final List<ConfigurationItem> cis;

    public CisCreatedEvent(ConfigurationItem... cis) {
        this.cis = Arrays.asList(cis);
    }

    public List<ConfigurationItem> getCis() {
        return cis;
    }
}
