/*
 * Joins the deployable and artifact contracts: a deployable that is backed by a file.
 */
package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;

@Metadata(virtual = true, description = "A deployable that is a file or folder")
public interface DeployableArtifact extends Deployable, Artifact {
}
