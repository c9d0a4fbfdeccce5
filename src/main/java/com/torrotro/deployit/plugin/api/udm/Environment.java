/*
 * Groups the containers a deployment targets with the dictionaries that supply placeholder values,
 * and is stored under the Environments root.
 */
package com.torrotro.deployit.plugin.api.udm;

import java.util.List;
import java.util.Set;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

@Metadata(root = Metadata.ConfigurationItemRoot.ENVIRONMENTS, description = "A group of containers to deploy to, with the dictionaries used there")
public class Environment extends BaseConfigurationItem {

    /**
     * Linked set, so containers keep the order they were added in and start empty rather than
     * null.
     */
    @Property(description = "The containers of the environment")
    private Set<Container> members = Sets.newLinkedHashSet();

    /**
     * A list rather than a set because order decides lookups: dictionaries are read front to back,
     * so an earlier dictionary's value beats a later one for a shared key.
     */
    @Property(description = "Dictionaries for placeholder values; the first one holding a key wins")
    private List<Dictionary> dictionaries = Lists.newArrayList();

    public Set<Container> getMembers() {
        return members;
    }

    public void setMembers(Set<Container> members) {
        this.members = members;
    }

    public List<Dictionary> getDictionaries() {
        return dictionaries;
    }

    public void setDictionaries(List<Dictionary> dictionaries) {
        this.dictionaries = dictionaries;
    }
}
