/*
 * Deploys a File to a Host: it carries the target directory and placeholder values, exposes the
 * filled-in file, and contributes script steps for each delta. The source artifact is the
 * deployable itself, so the file read from the repository is the one whose placeholders get
 * filled.
 */
package com.torrotro.deployit.plugin.generic;

import java.util.List;
import java.util.Map;

import com.google.common.collect.Maps;

import com.torrotro.deployit.deployment.planner.StepContributor;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.artifact.DerivedArtifact;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployed;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.overthere.OverthereFile;

@Metadata(description = "A file copied to a host, with its placeholders filled in")
public class DeployedFile extends BaseDeployed<File, Host> implements DerivedArtifact<File>, StepContributor {

    @Property(required = true, description = "The directory on the host the file is copied to")
    private String targetDirectory;

    /**
     * A HashMap, so placeholder order is not kept; hidden from users in the property set.
     */
    @Property(hidden = true, description = "The values of the placeholders in the file")
    private Map<String, String> placeholders = Maps.newHashMap();

    /** The file with the placeholders filled in, made by the server when it reads this deployed. */
    private OverthereFile file;

    @Override
    public File getSourceArtifact() {
        // The deployable is the file the placeholders are filled into, so it doubles as the source
        // artifact.
        return getDeployable();
    }

    @Override
    public Map<String, String> getPlaceholders() {
        return placeholders;
    }

    @Override
    public OverthereFile getFile() {
        return file;
    }

    @Override
    public void setFile(OverthereFile file) {
        this.file = file;
    }

    /** Runs the scripts generic/file/{create,modify,destroy}. */
    @Override
    public List<? extends Step> getSteps(Delta delta) {
        // A NOOP delta yields an empty list; every other operation yields one step, ordered so
        // destroys precede modifies and creates.
        return ScriptSteps.of(this, "generic/file", delta);
    }
}
