/*
 * Pairs a deployable with the container it is deployed to; the typed base of the generic deployeds
 * for files and resources.
 */
package com.torrotro.deployit.plugin.api.udm.base;

import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

/**
 * Base of deployeds; a deployed is stored under its container.
 */
@Metadata(virtual = true, description = "Base of deployeds")
public abstract class BaseDeployed<D extends Deployable, C extends Container> extends BaseConfigurationItem implements Deployed<D, C> {

    /**
     * Not required, so a deployed may exist without its source deployable; the type parameter D
     * limits which deployables fit.
     */
    @Property(description = "The deployable this was generated from")
    private D deployable;

    /**
     * Containment means the deployed is stored beneath this container in the repository.
     */
    @Property(asContainment = true, required = true, description = "The container deployed to")
    private C container;

    @Override
    public D getDeployable() {
        return deployable;
    }

    @Override
    public void setDeployable(D deployable) {
        this.deployable = deployable;
    }

    @Override
    public C getContainer() {
        return container;
    }

    @Override
    public void setContainer(C container) {
        this.container = container;
    }
}
