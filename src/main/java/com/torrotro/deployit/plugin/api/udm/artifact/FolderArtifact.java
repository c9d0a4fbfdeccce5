package com.torrotro.deployit.plugin.api.udm.artifact;

import com.torrotro.deployit.plugin.api.udm.Metadata;

/** An artifact whose file is a folder. */
@Metadata(virtual = true, description = "A folder")
public interface FolderArtifact extends Artifact {
}
