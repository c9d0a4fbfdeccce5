/*
 * Serves the engine API's task calls mostly by passing them to ExecutionEngine, TaskRegistry,
 * JcrTaskArchive or TaskResource. Lookups try the registry of active tasks first and fall back to
 * the archive. Skipping and unskipping share one private helper that checks TASK_SKIPSTEP on the
 * task's environment and changes each step only when it is in the right state. Listing every
 * user's unfinished tasks needs ADMIN.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.collect.Lists;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.engine.api.TaskService;
import com.torrotro.deployit.engine.api.execution.TaskState;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.task.DeploymentTask;
import com.torrotro.deployit.task.ExecutionEngine;
import com.torrotro.deployit.task.Task;
import com.torrotro.deployit.task.TaskRegistry;
import com.torrotro.deployit.task.TaskStep;
import com.torrotro.deployit.task.archive.JcrTaskArchive;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/**
 * The engine's tasks for the CLI, as TaskResource does them for the REST API.
 */
@Controller
public class EngineTaskResource extends AbstractSecuredResource implements TaskService {

    @Autowired
    private ExecutionEngine engine;
    @Autowired
    private TaskRegistry taskRegistry;
    @Autowired
    private JcrTaskArchive taskArchive;
    @Autowired
    private TaskResource taskResource;

    @Override
    public void start(String taskId) {
        engine.execute(taskId);
    }

    @Override
    public void stop(String taskId) {
        engine.stopExecution(taskId);
    }

    @Override
    public void abort(String taskId) {
        engine.abortExecution(taskId);
    }

    @Override
    public void cancel(String taskId) {
        engine.cancel(taskId);
    }

    @Override
    public void archive(String taskId) {
        engine.archive(taskId);
    }

    @Override
    public TaskState getTask(String taskId) {
        // A TaskWithSteps is also a TaskState, so the step-bearing task is returned as it is.
        return getSteps(taskId);
    }

    @Override
    public TaskWithSteps getSteps(String taskId) {
        Task task = taskRegistry.getTask(taskId);
        // Active tasks come from the registry; otherwise whatever the archive returns for the id
        // is the answer.
        return task != null ? task : taskArchive.getTask(taskId);
    }

    @Override
    public void skip(String taskId, List<Integer> stepIds) {
        skip(taskId, stepIds, true);
    }

    @Override
    public void unskip(String taskId, List<Integer> stepIds) {
        skip(taskId, stepIds, false);
    }

    /** Checked as TaskResource.toggleSkipSteps does; steps that are not in the state to (un)skip are left alone. */
    private void skip(String taskId, List<Integer> stepIds, boolean skip) {
        // Only active tasks can have steps skipped; an archived or unknown id becomes an argument
        // error.
        Task task = taskRegistry.getTask(taskId);
        Checks.checkArgument(task != null, "Could not find active task %s", taskId);
        if (!(task instanceof DeploymentTask)) {
            throw new Checks.IncorrectArgumentException("Can only skip steps on a deployment task");
        }
        // Permission is checked against the environment of the deployment task, so it is checked
        // only after the task is known to be one.
        checkPermission(Permission.TASK_SKIPSTEP, ((DeploymentTask) task).getEnvironmentId());
        // Unlike TaskResource.toggleSkipSteps, the direction is explicit: skip only touches steps
        // that canSkip, unskip only those already skipped, and every other step is left alone.
        for (Integer stepNr : stepIds) {
            TaskStep step = task.getStep(stepNr);
            if (skip && step.canSkip()) {
                step.skip();
            } else if (!skip && step.isSkipped()) {
                step.unskip();
            }
        }
    }

    @Override
    public void assign(String taskId, String owner) {
        // TaskResource.assignTask picks between admin and own-task assignment; its Response is
        // discarded, and failures arrive as exceptions.
        taskResource.assignTask(taskId, owner);
    }

    @Override
    public List<TaskState> getMyCurrentTasks() {
        // Copied into a new list typed as TaskState to match the interface.
        return Lists.<TaskState>newArrayList(engine.getAllIncompleteTasksForCurrentUser());
    }

    @Override
    public List<TaskState> getAllCurrentTasks() {
        // ADMIN is required to see every user's unfinished tasks.
        checkPermission(Permission.ADMIN);
        return Lists.<TaskState>newArrayList(engine.getAllIncompleteTasks());
    }
}
