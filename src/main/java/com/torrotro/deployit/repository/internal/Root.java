package com.torrotro.deployit.repository.internal;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * The type of the top-level repository nodes (Applications, Infrastructure, Environments, Configuration).
 */
@Metadata(virtual = true, description = "A root node of the repository")
public class Root extends BaseConfigurationItem {
}
