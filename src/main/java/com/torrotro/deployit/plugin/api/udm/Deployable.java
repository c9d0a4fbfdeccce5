/*
 * Virtual configuration item type for things deployed to containers, with optional tags.
 */
package com.torrotro.deployit.plugin.api.udm;

import java.util.Set;

@Metadata(virtual = true, description = "Something that can be deployed to a container")
public interface Deployable extends ConfigurationItem {

    /** May be null. */
    Set<String> getTags();
}
