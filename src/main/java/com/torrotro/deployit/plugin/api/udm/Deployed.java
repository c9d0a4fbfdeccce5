package com.torrotro.deployit.plugin.api.udm;

/**
 * A deployable as deployed to a container; the type arguments are the descriptor's deployable and container types.
 */
@Metadata(virtual = true, description = "A deployable deployed to a container")
public interface Deployed<D extends Deployable, C extends Container> extends ConfigurationItem {

    D getDeployable();

    void setDeployable(D deployable);

    C getContainer();

    void setContainer(C container);
}
