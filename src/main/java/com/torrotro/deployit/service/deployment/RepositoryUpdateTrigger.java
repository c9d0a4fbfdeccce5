/*
 * Listens to task state events and, when a task moves from EXECUTED to DONE, turns its
 * DeltaSpecification into one ChangeSet run through the repository service. Step events are
 * ignored. The change set deletes the previous deployed of each DESTROY delta and creates or
 * updates the deployed of any other delta. It then does the same for the deployed application,
 * going by the specification's own operation.
 */
package com.torrotro.deployit.service.deployment;

import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.spi.execution.ExecutionStateListener;
import com.torrotro.deployit.engine.spi.execution.StepExecutionStateEvent;
import com.torrotro.deployit.engine.spi.execution.TaskExecutionStateEvent;
import com.torrotro.deployit.engine.spi.execution.Transitions;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.repository.ChangeSet;
import com.torrotro.deployit.repository.RepositoryServiceHolder;

/**
 * When an executed task is archived (EXECUTED to DONE), writes the whole specification to the repository: the
 * deployeds of its deltas and the deployed application, or for an undeployment their removal.
 */
public class RepositoryUpdateTrigger implements ExecutionStateListener {

    /**
     * Read only when the EXECUTED to DONE transition arrives, not at construction.
     */
    private final DeltaSpecification specification;

    public RepositoryUpdateTrigger(DeltaSpecification specification) {
        this.specification = specification;
    }

    @Override
    public void stepStateChanged(StepExecutionStateEvent event) {
    }

    @Override
    public void taskStateChanged(TaskExecutionStateEvent event) {
        // Any other transition leaves the repository unchanged.
        if (Transitions.checkTransition(event, TaskExecutionState.EXECUTED, TaskExecutionState.DONE)) {
            RepositoryServiceHolder.getRepositoryService().execute(getChangeSet());
        }
    }

    private ChangeSet getChangeSet() {
        ChangeSet cs = new ChangeSet();
        // Deltas go into the change set in the specification's order, before the deployed
        // application.
        for (Delta delta : specification.getDeltas()) {
            if (delta.getOperation() == Operation.DESTROY) {
                cs.delete(delta.getPrevious());
            } else {
                cs.createOrUpdate(delta.getDeployed());
            }
        }
        // An undeployment deletes the previous deployed application; any other operation creates
        // or updates the new one.
        if (specification.getOperation() == Operation.DESTROY) {
            cs.delete(specification.getPreviousDeployedApplication());
        } else {
            cs.createOrUpdate(specification.getDeployedApplication());
        }
        return cs;
    }
}
