/*
 * Holds placeholder values kept under the Environments root; its entries map each key to the value
 * substituted into files.
 */
package com.torrotro.deployit.plugin.api.udm;

import java.util.Map;

import com.google.common.collect.Maps;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

@Metadata(root = Metadata.ConfigurationItemRoot.ENVIRONMENTS, description = "Values for placeholders, by key")
public class Dictionary extends BaseConfigurationItem {

    /**
     * Linked map: entries iterate in insertion order, and a repeated key replaces the earlier
     * value.
     */
    @Property(description = "The placeholder values")
    private Map<String, String> entries = Maps.newLinkedHashMap();

    public Map<String, String> getEntries() {
        return entries;
    }

    public void setEntries(Map<String, String> entries) {
        this.entries = entries;
    }
}
