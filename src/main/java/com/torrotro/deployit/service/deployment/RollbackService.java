/*
 * Builds a task specification that reverses a stopped or executed deployment task. rollback reads
 * the WorkdirCleanerTrigger and PartialCommitTrigger that the task context holds under their class
 * names, and removes the cleaner from the context. It then archives or cancels the original task.
 * From the resulting state it derives the application the task left behind and asks
 * DeploymentService for the delta and task leading back to the previous application. The result is
 * tagged as a rollback of the original task id.
 */
package com.torrotro.deployit.service.deployment;

import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.tasker.Engine;
import com.torrotro.deployit.engine.tasker.Task;
import com.torrotro.deployit.engine.tasker.TaskExecutionContext;
import com.torrotro.deployit.engine.tasker.TaskSpecification;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.task.TaskType;
import com.torrotro.deployit.task.WorkdirCleanerTrigger;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RollbackService {

    private Engine engine;

    private DeploymentService deploymentService;

    @Autowired
    public RollbackService(Engine engine, DeploymentService deploymentService) {
        this.engine = engine;
        this.deploymentService = deploymentService;
    }

    /**
     * Creates a rollback specification for the given task if possible.
     */
    public TaskSpecification rollback(Task task) {
        TaskExecutionContext context = task.getContext();
        // The cleaner is taken out of the context, and its work directories are passed on to the
        // rollback task's own cleaner.
        WorkdirCleanerTrigger workdirCleanerTrigger = getAndUnregisterWorkdirCleaner(context);
        PartialCommitTrigger partialCommitTrigger = getPartialCommitTrigger(context);

        // Must precede findNewDeployedApplication, which accepts only the CANCELLED or DONE state
        // that follows the archive or cancel call.
        archive(task);

        DeltaSpecification deltaSpecification = partialCommitTrigger.getSpecification();
        DeployedApplication newDeployedApplication =
                findNewDeployedApplication(task, deltaSpecification, partialCommitTrigger.getInprogressDeployedApplication());

        TaskSpecification rollbackSpecification = createRollbackSpecification(task, deltaSpecification, newDeployedApplication, workdirCleanerTrigger.getWorkDirs());

        rollbackSpecification.getMetadata().put("taskType", TaskType.ROLLBACK.name());
        rollbackSpecification.getMetadata().put("rollbackTask", task.getId());

        return rollbackSpecification;
    }

    /**
     * CREATE is undone by undeploying what was actually deployed. A finished DESTROY is undone by
     * deploying the previous application afresh, and a cancelled one by upgrading from the partly
     * undeployed state back to the previous one. MODIFY is undone by an upgrade whose target is
     * the previous application and whose existing side is the current one.
     */
    private TaskSpecification createRollbackSpecification(Task task, DeltaSpecification deltaSpecification, DeployedApplication newDeployedApplication, List<WorkDir> workDirs) {
        DeployedApplication previousDeployedApplication = deltaSpecification.getPreviousDeployedApplication();
        DeltaSpecification newDeltaSpecification = null;

        switch (deltaSpecification.getOperation()) {
            case CREATE:
                newDeltaSpecification = deploymentService.prepareUndeployment(newDeployedApplication);
                break;
            case DESTROY:
                // can be a finished or a cancelled undeployment
                if (task.getState() == TaskExecutionState.DONE) {
                    newDeltaSpecification = deploymentService.prepareInitialDeployment(previousDeployedApplication);
                } else {
                    newDeltaSpecification = deploymentService.prepareUpgradeDeployment(previousDeployedApplication, newDeployedApplication);
                }
                break;
            case MODIFY:
                newDeltaSpecification = deploymentService.prepareUpgradeDeployment(previousDeployedApplication, newDeployedApplication);
                break;
            case NOOP:
                throw new IllegalStateException("DeltaSpecification can never have a NOOP operation.");
        }

        // The work directory list is copied into an array to fit the varargs parameter.
        return deploymentService.getTaskSpecification(newDeltaSpecification, workDirs.toArray(new WorkDir[workDirs.size()]));
    }

    private WorkdirCleanerTrigger getAndUnregisterWorkdirCleaner(TaskExecutionContext context) {
        String name = WorkdirCleanerTrigger.class.getName();
        WorkdirCleanerTrigger trigger = (WorkdirCleanerTrigger) context.getAttribute(name);
        context.unsetAttribute(name);
        return trigger;
    }

    private PartialCommitTrigger getPartialCommitTrigger(TaskExecutionContext context) {
        String name = PartialCommitTrigger.class.getName();
        return (PartialCommitTrigger) context.getAttribute(name);
    }

    /**
     * An EXECUTED task is archived, a STOPPED one is cancelled, and any other state rules out a
     * rollback.
     */
    private void archive(Task task) {
        if (task.getState() == TaskExecutionState.EXECUTED) {
            engine.archive(task.getId());
        } else if (task.getState() == TaskExecutionState.STOPPED) {
            engine.cancel(task.getId());
        } else {
            throw new IllegalStateException(String.format("Can only rollback a STOPPED or EXECUTED task [%s (%s)]", task.getId(), task.getState()));
        }
    }

    /**
     * A cancelled task left the partly committed application built by PartialCommitTrigger; a
     * finished one left the specification's target application. For example, a stopped upgrade
     * with 2 of 5 modified deployeds checkpointed leaves those 2 new deployeds plus the 3 old
     * ones.
     */
    private DeployedApplication findNewDeployedApplication(Task task, DeltaSpecification deltaSpecification, DeployedApplication inprogressDeployedApplication) {
        if (task.getState() == TaskExecutionState.CANCELLED) {
            return inprogressDeployedApplication;
        } else if (task.getState() == TaskExecutionState.DONE) {
            return deltaSpecification.getDeployedApplication();
        }
        throw new IllegalStateException(String.format("Task %s should be CANCELLED or DONE now, not [%s].", task.getId(), task.getState()));
    }
}
