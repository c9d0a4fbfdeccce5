/*
 * Holds a whole deployment's change as one operation, the application before and after, and the
 * per-deployed deltas, all fixed at construction.
 */
package com.torrotro.deployit.plugin.api.deployment.specification;

import com.torrotro.deployit.plugin.api.udm.DeployedApplication;

import java.util.List;

/**
 * A deployment as deltas: CREATE (initial), MODIFY (upgrade from the previous application) or DESTROY
 * (undeployment, where the deployed application is the previous one).
 */
public class DeltaSpecification {

    private final Operation operation;
    private final DeployedApplication previousDeployedApplication;
    private final DeployedApplication deployedApplication;
    private final List<Delta> deltas;

    public DeltaSpecification(Operation operation, DeployedApplication previousDeployedApplication, DeployedApplication deployedApplication, List<Delta> deltas) {
        this.operation = operation;
        this.previousDeployedApplication = previousDeployedApplication;
        this.deployedApplication = deployedApplication;
        // The list is kept as passed, not copied, so getDeltas returns that same list and later
        // changes to it show through.
        this.deltas = deltas;
    }

    /**
     * The specification-wide operation, separate from each Delta's own operation.
     */
    public Operation getOperation() {
        return operation;
    }

    public DeployedApplication getPreviousDeployedApplication() {
        return previousDeployedApplication;
    }

    public DeployedApplication getDeployedApplication() {
        return deployedApplication;
    }

    public List<Delta> getDeltas() {
        return deltas;
    }
}
