/*
 * Listens to a running deployment task and, on its STOPPED to CANCELLED transition, writes to the
 * repository the deployeds whose checkpointed steps reached a final state. The stored application
 * then matches what was actually done. The constructor seeds an in-progress application as a
 * shallow clone of the target application with its deployeds cleared for an initial deployment, or
 * of the previous application otherwise. stepStateChanged maps finished steps to plan checkpoints,
 * and makeCheckpoint keeps at most one entry per delta. doPartialCommit replays those entries onto
 * the in-progress application in one change set, which RollbackService later reads through the
 * package-private getters.
 */
package com.torrotro.deployit.service.deployment;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.torrotro.deployit.deployment.planner.Plan;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.spi.execution.ExecutionStateListener;
import com.torrotro.deployit.engine.spi.execution.StepExecutionStateEvent;
import com.torrotro.deployit.engine.spi.execution.TaskExecutionStateEvent;
import com.torrotro.deployit.engine.spi.execution.Transitions;
import com.torrotro.deployit.engine.tasker.TaskStep;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.repository.ChangeSet;
import com.torrotro.deployit.repository.ConfigurationItemCloner;
import com.torrotro.deployit.repository.RepositoryServiceHolder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartialCommitTrigger implements ExecutionStateListener {

    private static final Logger logger = LoggerFactory.getLogger(PartialCommitTrigger.class);
    private DeltaSpecification specification;
    private DeployedApplication inprogressDeployedApplication;
    /**
     * All checkpoints of the plan, each linking a step to the delta it completes.
     */
    private List<Plan.Checkpoint> checkpoints;
    /**
     * Checkpoints actually reached, at most one per delta, in the order they were recorded or
     * replaced.
     */
    private List<Plan.Checkpoint> checkpointed = Lists.newArrayList();

    public PartialCommitTrigger(DeltaSpecification specification, List<Plan.Checkpoint> checkpoints) {
        this.specification = specification;
        // For a new deployment nothing exists yet, so the clone starts with no deployeds and gains
        // only those whose checkpoints are reached.
        if ( specification.getOperation() == Operation.CREATE ) {
            inprogressDeployedApplication = ConfigurationItemCloner.cloneShallow(specification.getDeployedApplication());
            inprogressDeployedApplication.getDeployeds().clear();
        } else {
            inprogressDeployedApplication = ConfigurationItemCloner.cloneShallow(specification.getPreviousDeployedApplication());
        }
        this.checkpoints = checkpoints;
    }

    @Override
    public void stepStateChanged(StepExecutionStateEvent event) {
        // Steps that are not in a final state are ignored, so a checkpoint counts only once its
        // step has finished.
        final TaskStep step = (TaskStep) event.step();
        if (!step.getState().isFinal()) {
            return;
        }

        // Checkpoints match by equality of their step with the step's implementation; several
        // checkpoints can match one step, and each is recorded.
        Iterable<Plan.Checkpoint> matchingCheckpoints = Iterables.filter(checkpoints, new Predicate<Plan.Checkpoint>() {
            @Override
            public boolean apply(Plan.Checkpoint input) {
                return input.getStep().equals(step.getImplementation());
            }
        });
        for (Plan.Checkpoint checkpoint : matchingCheckpoints) {
            makeCheckpoint(checkpoint);
        }
    }

    /**
     * An earlier entry for the same delta is always removed and exactly one entry is added back,
     * so the newer checkpoint replaces the older one. The exception is a modify delta: see
     * doModifyCheckpoint.
     */
    private void makeCheckpoint(final Plan.Checkpoint checkpoint) {
        logger.debug("Checkpointing...");
        Optional<Plan.Checkpoint> optionalCheckpoint = Iterables.tryFind(checkpointed, new Predicate<Plan.Checkpoint>() {
            @Override
            public boolean apply(Plan.Checkpoint input) {
                return input.getDelta().equals(checkpoint.getDelta());
            }
        });
        boolean added = false;
        if ( optionalCheckpoint.isPresent() ) {
            Plan.Checkpoint foundCheckpoint = optionalCheckpoint.get();
            checkpointed.remove(foundCheckpoint);
            if ( foundCheckpoint.getDelta().getOperation() == Operation.MODIFY ) {
                added = doModifyCheckpoint(foundCheckpoint, checkpoint);

            }
        }
        if (!added) {
            checkpointed.add(checkpoint);
        }

    }

    /**
     * On a modify delta whose earlier checkpoint was a DESTROY and whose new one is a CREATE, the
     * pair is replaced by a checkpoint built from the delta and step alone, not carrying the
     * CREATE operation.
     */
    private boolean doModifyCheckpoint(Plan.Checkpoint foundCheckpoint, Plan.Checkpoint checkpoint) {
        if (foundCheckpoint.getOperation() == Operation.DESTROY && checkpoint.getOperation() == Operation.CREATE) {
            checkpointed.add(new Plan.Checkpoint(checkpoint.getDelta(), checkpoint.getStep()));
            return true;
        }

        return false;
    }

    @Override
    public void taskStateChanged(TaskExecutionStateEvent event) {
        // Commits only on the STOPPED to CANCELLED transition, not when the task completes
        // normally.
        if ( Transitions.checkTransition(event, TaskExecutionState.STOPPED, TaskExecutionState.CANCELLED) ) {
            doPartialCommit();
        }
    }

    private void doPartialCommit() {
        // An initial deployment with no reached checkpoints writes nothing; other operations go on
        // even then and rewrite, or delete, the previous application.
        if ( specification.getOperation() == Operation.CREATE && checkpointed.isEmpty() ) {
            return;
        }
        ChangeSet cs = new ChangeSet();
        for (Plan.Checkpoint checkpoint : checkpointed) {
            Deployed<?, ?> deployed = checkpoint.getDelta().getDeployed();
            Deployed<?, ?> previousDeployed = checkpoint.getDelta().getPrevious();
            // MODIFY and NOOP swap the previous deployed for the new one, CREATE adds the new one,
            // and DESTROY removes and deletes the previous one. For example, a modify of A to A'
            // removes A, adds A' and stores A'.
            switch (checkpoint.getOperation()) {
                case MODIFY:
                case NOOP:
                    inprogressDeployedApplication.getDeployeds().remove(previousDeployed);
                    // fall through to CREATE
                case CREATE:
                    inprogressDeployedApplication.addDeployed(deployed);
                    cs.createOrUpdate(deployed);
                    break;
                case DESTROY:
                    inprogressDeployedApplication.getDeployeds().remove(previousDeployed);
                    cs.delete(previousDeployed);
                    break;
            }
        }
        // An application left with no deployeds is deleted, e.g. an undeployment where every
        // destroy checkpoint was reached; otherwise it is stored as it now stands.
        if ( inprogressDeployedApplication.getDeployeds().isEmpty() ) {
            cs.delete(inprogressDeployedApplication);
        } else {
            cs.createOrUpdate(inprogressDeployedApplication);
        }

        // All changes go to the repository as a single change set.
        RepositoryServiceHolder.getRepositoryService().execute(cs);
    }

    /**
     * Read by RollbackService to decide which rollback to build.
     */
    DeltaSpecification getSpecification() {
        return specification;
    }

    /**
     * Read by RollbackService as the application state left by a cancelled task.
     */
    DeployedApplication getInprogressDeployedApplication() {
        return inprogressDeployedApplication;
    }
}
