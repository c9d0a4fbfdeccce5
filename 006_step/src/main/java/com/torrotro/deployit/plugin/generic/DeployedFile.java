package com.torrotro.deployit.plugin.generic;

import java.util.List;

import com.torrotro.deployit.deployment.planner.StepContributor;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployed;
import com.torrotro.deployit.plugin.overthere.Host;

@Metadata(description = "A file copied to a host")
public class DeployedFile extends BaseDeployed<File, Host> implements StepContributor {

    @Property(required = true, description = "The directory on the host the file is copied to")
    private String targetDirectory;

    /** Runs the scripts generic/file/{create,modify,destroy}. */
    @Override
    public List<? extends Step> getSteps(Delta delta) {
        return ScriptSteps.of(this, "generic/file", delta);
    }
}
