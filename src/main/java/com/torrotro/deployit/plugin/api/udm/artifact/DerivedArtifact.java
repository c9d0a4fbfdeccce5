package com.torrotro.deployit.plugin.api.udm.artifact;

import java.util.Map;

import com.torrotro.deployit.plugin.api.udm.Metadata;

/**
 * An artifact whose file is made from a source artifact's file by filling in the placeholders.
 */
@Metadata(virtual = true, description = "An artifact derived from a source artifact with its placeholders filled in")
public interface DerivedArtifact<S extends SourceArtifact> extends Artifact {

    S getSourceArtifact();

    /** Placeholder name to value. */
    Map<String, String> getPlaceholders();
}
