/*
 * Ties a version to its application and holds its deployables. Both properties are containment, so
 * the version sits under the application and the deployables sit under the version;
 * DeploymentPackage extends this as the importable form.
 */
package com.torrotro.deployit.plugin.api.udm;

import java.util.Set;

import com.google.common.collect.Sets;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * A version of an application, stored under it, holding its deployables as children.
 */
@Metadata(virtual = true, description = "A version of an application")
public class Version extends BaseConfigurationItem {

    @Property(asContainment = true, required = true, description = "The application this is a version of")
    private Application application;

    /**
     * Linked set: deployables keep insertion order and start empty, not null.
     */
    @Property(asContainment = true, description = "The deployables of this version")
    private Set<Deployable> deployables = Sets.newLinkedHashSet();

    public Application getApplication() {
        return application;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    public Set<Deployable> getDeployables() {
        return deployables;
    }

    public void setDeployables(Set<Deployable> deployables) {
        this.deployables = deployables;
    }
}
