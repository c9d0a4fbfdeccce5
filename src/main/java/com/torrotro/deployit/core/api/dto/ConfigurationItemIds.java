/*
 * Lists configuration item references under a ci-ids root, each as a direct ci-id child; the
 * report calls take it as the body naming the items to filter on.
 */
package com.torrotro.deployit.core.api.dto;

import java.util.List;

import com.google.common.collect.Lists;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

@XStreamAlias("ci-ids")
public class ConfigurationItemIds {

    @XStreamImplicit
    private List<ConfigurationItemId> configurationItemIds;

    public ConfigurationItemIds() {
        // Starts with an empty list, so a new instance adds no items.
        this(Lists.<ConfigurationItemId>newArrayList());
    }

    public ConfigurationItemIds(List<ConfigurationItemId> configurationItemIds) {
        // Copies the given list, so later changes to the caller's list do not show here.
        this.configurationItemIds = Lists.newArrayList(configurationItemIds);
    }

    /** Read from XML without items, the list is not set. */
    public List<ConfigurationItemId> getConfigurationItemIds() {
        if (configurationItemIds == null) {
            configurationItemIds = Lists.newArrayList();
        }
        return configurationItemIds;
    }
}
