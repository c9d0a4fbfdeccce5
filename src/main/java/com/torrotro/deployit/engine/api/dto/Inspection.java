package com.torrotro.deployit.engine.api.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

/**
 * A discovery to run from a configuration item with its inspection properties filled in.
 */
@XStreamAlias("inspection")
public class Inspection {

    private ConfigurationItem configurationItem;

    public Inspection(ConfigurationItem configurationItem) {
        this.configurationItem = configurationItem;
    }

    public ConfigurationItem getConfigurationItem() {
        return configurationItem;
    }
}
