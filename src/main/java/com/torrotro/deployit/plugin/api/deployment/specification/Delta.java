/*
 * Immutable record of one deployed's change, pairing an Operation with the deployed before and
 * after it.
 */
package com.torrotro.deployit.plugin.api.deployment.specification;

import com.torrotro.deployit.plugin.api.udm.Deployed;

/**
 * One deployed's change: previous is null for CREATE, deployed is null for DESTROY.
 */
public class Delta {

    private final Operation operation;
    private final Deployed<?, ?> previous;
    private final Deployed<?, ?> deployed;

    public Delta(Operation operation, Deployed<?, ?> previous, Deployed<?, ?> deployed) {
        this.operation = operation;
        this.previous = previous;
        this.deployed = deployed;
    }

    public Operation getOperation() {
        return operation;
    }

    public Deployed<?, ?> getPrevious() {
        return previous;
    }

    public Deployed<?, ?> getDeployed() {
        return deployed;
    }

    @Override
    public String toString() {
        // Shows the new deployed's id, falling back to the previous one's, so a DESTROY delta
        // prints as "DESTROY" plus the removed id.
        return operation + " " + (deployed != null ? deployed.getId() : previous.getId());
    }
}
