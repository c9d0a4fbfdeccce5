package com.torrotro.deployit.plugin.api.udm.artifact;

import java.util.Set;

import com.torrotro.deployit.plugin.api.udm.Metadata;

/**
 * An artifact whose file is stored in the repository and scanned for placeholders.
 */
@Metadata(virtual = true, description = "An artifact with its own data, scanned for placeholders")
public interface SourceArtifact extends Artifact {

    Set<String> getPlaceholders();

    void setPlaceholders(Set<String> placeholders);
}
