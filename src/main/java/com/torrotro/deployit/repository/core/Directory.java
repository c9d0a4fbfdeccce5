package com.torrotro.deployit.repository.core;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * Groups configuration items under a root node.
 */
@Metadata(description = "A directory to group configuration items")
public class Directory extends BaseConfigurationItem {
}
