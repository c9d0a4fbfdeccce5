/*
 * Creates a resource on a Host from a value and a target directory, contributing script steps for
 * each deployment delta.
 */
package com.torrotro.deployit.plugin.generic;

import java.util.List;

import com.torrotro.deployit.deployment.planner.StepContributor;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployed;
import com.torrotro.deployit.plugin.overthere.Host;

@Metadata(description = "A resource created on a host")
public class DeployedResource extends BaseDeployed<Resource, Host> implements StepContributor {

    /**
     * A field of its own, separate from the Resource's value, so each deployed carries its own
     * copy.
     */
    @Property(required = true, description = "The value the resource is created with")
    private String value;

    @Property(required = true, description = "The directory on the host the resource's file is written to")
    private String targetDirectory;

    /** Runs the scripts generic/resource/{create,modify,destroy}. */
    @Override
    public List<? extends Step> getSteps(Delta delta) {
        // Templates see this object under "deployed", so value and targetDirectory reach the
        // script by property name.
        return ScriptSteps.of(this, "generic/resource", delta);
    }
}
