/*
 * Gives deployables a tag set that limits which containers they can be mapped to.
 */
package com.torrotro.deployit.plugin.api.udm.base;

import java.util.Set;

import com.google.common.collect.Sets;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

@Metadata(virtual = true, description = "Base of deployables")
public abstract class BaseDeployable extends BaseConfigurationItem implements Deployable {

    /**
     * Starts as an empty linked set, which counts as having no tags; setTags can replace it, even
     * with null.
     */
    @Property(description = "Tags: a deployable is mapped only to containers sharing one of them (or both having none)")
    private Set<String> tags = Sets.newLinkedHashSet();

    @Override
    public Set<String> getTags() {
        return tags;
    }

    public void setTags(Set<String> tags) {
        this.tags = tags;
    }
}
