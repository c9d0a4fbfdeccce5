/*
 * Virtual configuration item type for deployment targets, exposing an optional tag set.
 */
package com.torrotro.deployit.plugin.api.udm;

import java.util.Set;

@Metadata(virtual = true, description = "Something deployables can be deployed to")
public interface Container extends ConfigurationItem {

    /** May be null. */
    Set<String> getTags();
}
