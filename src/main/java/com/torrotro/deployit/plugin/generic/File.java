/*
 * Deployable artifact type for a single file to be copied to a host.
 */
package com.torrotro.deployit.plugin.generic;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployableArtifact;

@Metadata(description = "A file to be copied to a host")
public class File extends BaseDeployableArtifact {
}
