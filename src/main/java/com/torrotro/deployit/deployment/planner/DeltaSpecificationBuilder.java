/*
 * Fluent builder for a DeltaSpecification. Exactly one of initial, upgrade or undeploy is meant to
 * set the application-level operation with the previous and new deployed application. Create,
 * destroy, modify and noOp each append one Delta, in call order. build() passes the collected
 * state to the DeltaSpecification constructor, so building without an application call leaves the
 * operation and both applications null.
 */
package com.torrotro.deployit.deployment.planner;

import com.google.common.collect.Lists;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;

import java.util.List;

public class DeltaSpecificationBuilder {

    /**
     * Set by the last application-level call; a later initial, upgrade or undeploy overwrites the
     * earlier one.
     */
    private Operation operation;
    private DeployedApplication previous;
    private DeployedApplication deployedApplication;
    /**
     * Appended to in call order by the per-deployed methods; build() passes this list on.
     */
    private final List<Delta> deltas = Lists.newArrayList();

    public static DeltaSpecificationBuilder newSpecification() {
        return new DeltaSpecificationBuilder();
    }

    public DeltaSpecificationBuilder initial(DeployedApplication deployedApplication) {
        return application(Operation.CREATE, null, deployedApplication);
    }

    public DeltaSpecificationBuilder upgrade(DeployedApplication existing, DeployedApplication deployedApplication) {
        return application(Operation.MODIFY, existing, deployedApplication);
    }

    public DeltaSpecificationBuilder undeploy(DeployedApplication deployedApplication) {
        // The application being removed is passed as both the previous and the deployed
        // application.
        return application(Operation.DESTROY, deployedApplication, deployedApplication);
    }

    public DeltaSpecificationBuilder create(Deployed<?, ?> deployed) {
        return delta(Operation.CREATE, null, deployed);
    }

    public DeltaSpecificationBuilder destroy(Deployed<?, ?> previous) {
        // A destroy has only a previous deployed and a null new one, which is why the planner asks
        // the previous deployed for DESTROY steps.
        return delta(Operation.DESTROY, previous, null);
    }

    public DeltaSpecificationBuilder modify(Deployed<?, ?> previous, Deployed<?, ?> deployed) {
        return delta(Operation.MODIFY, previous, deployed);
    }

    public DeltaSpecificationBuilder noOp(Deployed<?, ?> previous, Deployed<?, ?> deployed) {
        return delta(Operation.NOOP, previous, deployed);
    }

    public DeltaSpecification build() {
        return new DeltaSpecification(operation, previous, deployedApplication, deltas);
    }

    private DeltaSpecificationBuilder application(Operation operation, DeployedApplication previous, DeployedApplication deployedApplication) {
        this.operation = operation;
        this.previous = previous;
        this.deployedApplication = deployedApplication;
        return this;
    }

    private DeltaSpecificationBuilder delta(Operation operation, Deployed<?, ?> previous, Deployed<?, ?> deployed) {
        deltas.add(new Delta(operation, previous, deployed));
        return this;
    }
}
