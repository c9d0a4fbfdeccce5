/*
 * Gives containers a tag set used when matching deployables to containers.
 */
package com.torrotro.deployit.plugin.api.udm.base;

import java.util.Set;

import com.google.common.collect.Sets;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

@Metadata(virtual = true, description = "Base of containers")
public abstract class BaseContainer extends BaseConfigurationItem implements Container {

    /**
     * Starts as an empty linked set, so getTags returns non-null unless setTags is handed null;
     * tags keep insertion order.
     */
    @Property(description = "Tags: only deployables sharing one of them (or both having none) are mapped here")
    private Set<String> tags = Sets.newLinkedHashSet();

    @Override
    public Set<String> getTags() {
        return tags;
    }

    public void setTags(Set<String> tags) {
        this.tags = tags;
    }
}
