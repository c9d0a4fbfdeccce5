/*
 * Marks an application as a configuration item type kept under the Applications root node.
 */
package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

@Metadata(root = Metadata.ConfigurationItemRoot.APPLICATIONS, description = "An application; its versions are stored under it")
public class Application extends BaseConfigurationItem {
}
