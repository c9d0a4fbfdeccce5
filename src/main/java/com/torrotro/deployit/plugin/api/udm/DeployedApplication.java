/*
 * Records one deployment: which version went to which environment, and the deployeds that resulted
 * from it. The environment is a containment property, so this item is stored beneath it, while the
 * version is only referenced.
 */
package com.torrotro.deployit.plugin.api.udm;

import java.util.Set;

import com.google.common.collect.Sets;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * A version of an application as deployed to an environment, stored under the environment.
 */
@Metadata(description = "A version of an application deployed to an environment")
public class DeployedApplication extends BaseConfigurationItem {

    @Property(required = true, description = "The deployed version")
    private Version version;

    @Property(asContainment = true, required = true, description = "The environment deployed to")
    private Environment environment;

    /**
     * Starts as an empty linked set, so deployeds keep the order they were added in and an element
     * already present is not added twice.
     */
    @Property(description = "The deployeds that make up this deployment")
    @SuppressWarnings("rawtypes")
    private Set<Deployed> deployeds = Sets.newLinkedHashSet();

    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    @SuppressWarnings("rawtypes")
    public Set<Deployed> getDeployeds() {
        return deployeds;
    }

    @SuppressWarnings("rawtypes")
    public void setDeployeds(Set<Deployed> deployeds) {
        this.deployeds = deployeds;
    }

    /**
     * Adds to whatever set is held at the time, including a set passed to setDeployeds.
     */
    public void addDeployed(Deployed<?, ?> deployed) {
        deployeds.add(deployed);
    }
}
