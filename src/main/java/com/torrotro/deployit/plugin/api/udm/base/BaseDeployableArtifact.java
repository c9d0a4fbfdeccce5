/*
 * Combines a deployable with a stored file and the placeholder names found in it, so one class
 * satisfies the deployable, artifact and source-artifact contracts.
 */
package com.torrotro.deployit.plugin.api.udm.base;

import java.util.Set;

import com.google.common.collect.Sets;
import com.torrotro.deployit.plugin.api.udm.DeployableArtifact;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.overthere.OverthereFile;

/**
 * Base of deployable artifacts: a file imported with a package and stored in the repository.
 */
@Metadata(virtual = true, description = "Base of deployable artifacts")
public abstract class BaseDeployableArtifact extends BaseDeployable implements DeployableArtifact, SourceArtifact {

    /**
     * Carries no Property annotation, so it is not one of the type's properties; it is reached
     * only through getFile and setFile.
     */
    private OverthereFile file;

    /**
     * Holds placeholder names only; the values are filled in later by a derived artifact such as
     * DeployedFile.
     */
    @Property(hidden = true, description = "The placeholders found in the file")
    private Set<String> placeholders = Sets.newLinkedHashSet();

    @Override
    public OverthereFile getFile() {
        return file;
    }

    @Override
    public void setFile(OverthereFile file) {
        this.file = file;
    }

    @Override
    public Set<String> getPlaceholders() {
        return placeholders;
    }

    @Override
    public void setPlaceholders(Set<String> placeholders) {
        this.placeholders = placeholders;
    }
}
