/*
 * Serves the task REST API by turning ExecutionEngine and TaskRegistry calls into JAX-RS Responses
 * built by ResponseFactory. Lookups try the registry of active tasks first and fall back to
 * TaskArchive, and DtoWriter turns tasks and steps into DTOs. Calls that change steps (skip, move)
 * work only on active deployment tasks and check the matching permission against the task's
 * environment through the private checkPermission. getStepInfo supports conditional requests: it
 * sends a step only if it changed after the client's date, and sets Last-Modified so the client
 * can send that date back. Stop and abort failures caused by the task's state become 409 Conflict
 * instead of an error.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.base.Splitter;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.api.TaskProxy;
import com.torrotro.deployit.core.api.dto.FullTaskInfo;
import com.torrotro.deployit.core.api.dto.TaskInfo;
import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.core.api.resteasy.http.tunnel.ResponseFactory;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.task.DeploymentTask;
import com.torrotro.deployit.task.ExecutionEngine;
import com.torrotro.deployit.task.Task;
import com.torrotro.deployit.task.TaskArchive;
import com.torrotro.deployit.task.TaskRegistry;
import com.torrotro.deployit.task.TaskStep;
import com.torrotro.deployit.task.TaskStepInfo;

import java.util.Calendar;

import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class TaskResource extends AbstractSecuredResource implements TaskProxy {
    private static final Logger logger = LoggerFactory.getLogger(TaskResource.class);

    @Autowired
    private DtoWriter dtoConverter;
    @Autowired
    private ExecutionEngine engine;
    @Autowired
    private TaskRegistry taskRegistry;
    @Autowired
    private TaskArchive taskArchive;

    @Override
    public Response start(String taskId) {
        engine.execute(taskId);
        // Answers 202 Accepted once engine.execute returns.
        return ResponseFactory.accepted().build();
    }

    @Override
    public Response cancel(String taskId) {
        engine.cancel(taskId);
        // Answers 204 with no body.
        return ResponseFactory.status(Response.Status.NO_CONTENT).build();
    }

    @Override
    public Response stop(String taskId) {
        try {
            // An IllegalStateException from the engine is logged and returned as 409 Conflict with
            // its message as the body; any other exception propagates.
            engine.stopExecution(taskId);
        } catch (IllegalStateException e) {
            logger.error(String.format("Could not stop task %s", taskId), e);
            return ResponseFactory.status(Response.Status.CONFLICT).entity(e.getMessage()).build();
        }
        return ResponseFactory.accepted().build();
    }

    @Override
    public Response abort(String taskId) {
        try {
            // Handled the same way as stop: IllegalStateException becomes 409 with the message,
            // anything else propagates.
            engine.abortExecution(taskId);
        } catch (IllegalStateException e) {
            logger.error(String.format("Could not abort task %s", taskId), e);
            return ResponseFactory.status(Response.Status.CONFLICT).entity(e.getMessage()).build();
        }
        return ResponseFactory.accepted().build();
    }

    @Override
    public Response archive(String taskId) {
        engine.archive(taskId);
        // Answers 204 with no body.
        return ResponseFactory.noContent().build();
    }

    @Override
    public Response getTaskInfo(String taskId) {
        // Active tasks are converted with taskToDto; otherwise the archive's task is converted
        // with archivedTaskToDto.
        final Task task = taskRegistry.getTask(taskId);
        TaskInfo info;
        if (task != null) {
            info = dtoConverter.taskToDto(task);
        } else {
            info = dtoConverter.archivedTaskToDto(taskArchive.getTask(taskId));
        }
        return ResponseFactory.ok(info).build();
    }

    @Override
    public Response assignTask(@PathParam("taskid") String taskId, @PathParam("owner") String owner) {
        final Task task = taskRegistry.getTask(taskId);
        // Only active tasks can be assigned.
        Checks.checkArgument(task != null, "Could not find active task %s", taskId);

        // Both permissions are checked globally, not per environment: ADMIN assigns through
        // assignTask, TASK_ASSIGN through assignMyTask, and with neither the call is denied.
        if (hasPermission(Permission.ADMIN)) {
            taskRegistry.assignTask(taskId, owner);
        } else if (hasPermission(Permission.TASK_ASSIGN)) {
            taskRegistry.assignMyTask(taskId, owner);
        } else {
            throw PermissionDeniedException.withMessage("Neither ADMIN nor TASK_ASSIGN permissions are granted to you or you are not the owner of the task");
        }

        return ResponseFactory.ok().build();
    }

    @Override
    public Response toggleSkipSteps(@PathParam("taskid") String taskId, @PathParam("steps") String steps) {
        final Task task = taskRegistry.getTask(taskId);
        Checks.checkArgument(task != null, "Could not find active task %s", taskId);
        // The helper returns false for a task that is not a deployment task, which becomes an
        // argument error; for a deployment task it throws if the permission is missing on its
        // environment.
        if (!checkPermission(Permission.TASK_SKIPSTEP, task)) {
            throw new Checks.IncorrectArgumentException("Can only skip steps on a deployment task");
        }
        // Steps are comma-separated numbers: "2,5" toggles steps 2 and 5. Integer.parseInt does
        // not trim, so "2, 5" fails with NumberFormatException on " 5".
        for (String stepNumber : Splitter.on(",").split(steps)) {
            TaskStep step = task.getStep(Integer.parseInt(stepNumber));
            // Each step is toggled on its own: a skippable step is skipped, an already skipped one
            // is unskipped, and any other step is left alone.
            if (step.canSkip()) {
                logger.info("Skipping step :{}", step.getDescription());
                step.skip();
            } else if (step.isSkipped()) {
                step.unskip();
            }
        }
        // The full task is returned so the caller sees the steps' new states.
        return ResponseFactory.ok(dtoConverter.fullTaskToDto(task)).build();
    }

    /**
     * Returns false only for tasks that are not deployment tasks; for deployment tasks a missing
     * permission throws from the environment check.
     */
    private boolean checkPermission(Permission permission, Task task) {
        if (task instanceof DeploymentTask) {
            checkPermission(permission, ((DeploymentTask) task).getEnvironmentId());
            return true;
        }
        return false;
    }

    @Override
    public Response moveStep(@PathParam("taskid") String taskId, @PathParam("stepNr") int stepNr, @PathParam("position") int position) {
        final Task task = taskRegistry.getTask(taskId);
        Checks.checkArgument(task != null, "Could not find active task %s", taskId);
        if (!checkPermission(Permission.TASK_MOVESTEP, task)) {
            throw new Checks.IncorrectArgumentException("Can only move steps on a deployment task");
        }
        // Only active deployment tasks reach this point, and the permission has been checked
        // against their environment.
        task.moveStep(stepNr, position);
        return ResponseFactory.ok(dtoConverter.fullTaskToDto(task)).build();
    }

    @Override
    public Response getStepInfo(String taskId, int stepNr, Date date) {
        // The step comes from the active task, or from the archived task when the registry has
        // none.
        final Task task = taskRegistry.getTask(taskId);
        final TaskStepInfo step;
        if (task != null) {
            step = task.getStep(stepNr);
        } else {
            step = taskArchive.getTask(taskId).getStep(stepNr);
        }
        if (hasBeenModifiedSince(step, date)) {
            // Last-Modified carries the step's modification time, which the client can send back
            // as the date on its next request.
            return ResponseFactory.ok(dtoConverter.taskStepInfoToDto(stepNr, step))
                    .lastModified(step.getLastModificationDate().getTime()).build();
        } else {
            return ResponseFactory.notModified().build();
        }
    }

    protected boolean hasBeenModifiedSince(TaskStepInfo info, Date date) {
        // Without a date the step is always sent.
        if (date == null) {
            return true;
        }
        Calendar lastModificationDate = info.getLastModificationDate();
        // The milliseconds are zeroed because HTTP dates have whole seconds. Example: a change at
        // 10:00:05.700 becomes 10:00:05.000; a client date of 10:00:05 is then not before it, so
        // the answer is 304. Without zeroing, the step would be sent again on every request.
        lastModificationDate.set(Calendar.MILLISECOND, 0);
        return date.getCalendar().before(lastModificationDate);
    }

    @Override
    public Response getUnfinishedTasks() {
        // Only the current user's unfinished tasks are returned, with no permission check of its
        // own.
        return ResponseFactory.ok(dtoConverter.tasksToDto(engine.getAllIncompleteTasksForCurrentUser())).build();
    }

    @Override
    public Response getAllUnfinishedTasks() {
        // ADMIN is required to see every user's unfinished tasks.
        checkPermission(Permission.ADMIN);
        return ResponseFactory.ok(dtoConverter.tasksToDto(engine.getAllIncompleteTasks())).build();
    }

    @Override
    public Response getStepsForTask(String taskId) {
        // Full step details come from the active task, or else from the archived one.
        final Task task = taskRegistry.getTask(taskId);
        FullTaskInfo info;
        if (task != null) {
            info = dtoConverter.fullTaskToDto(task);
        } else {
            info = dtoConverter.fullArchivedTaskToDto(taskArchive.getTask(taskId));
        }
        return ResponseFactory.ok(info).build();
    }
}
