package com.torrotro.deployit.engine.spi.event;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

/**
 * Published after a configuration item was moved; the item still carries its old id.
 */
public class CiMovedEvent {

    private final ConfigurationItem ci;
    private final String newId;

    public CiMovedEvent(ConfigurationItem ci, String newId) {
        this.ci = ci;
        this.newId = newId;
    }

    public ConfigurationItem getCi() {
        return ci;
    }

    public String getNewId() {
        return newId;
    }
}
