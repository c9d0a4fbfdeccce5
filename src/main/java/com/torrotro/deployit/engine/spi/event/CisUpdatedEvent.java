/*
 * Keeps the caller's list of updated items without copying it, so later changes to that list show
 * through getCis.
 */
package com.torrotro.deployit.engine.spi.event;

import java.util.List;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

/**
 * Published after configuration items were updated.
 */
public class CisUpdatedEvent {

    private final List<ConfigurationItem> cis;

    public CisUpdatedEvent(List<ConfigurationItem> cis) {
        this.cis = cis;
    }

    public List<ConfigurationItem> getCis() {
        return cis;
    }
}
