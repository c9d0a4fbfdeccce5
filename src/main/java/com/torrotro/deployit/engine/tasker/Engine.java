/*
 * Keeps the unfinished tasks in an insertion-ordered map under random UUID ids and forwards each
 * control call to the task found by its id. Every access to the map synchronizes on the map
 * itself. findTask throws TaskNotFoundException for an unknown id, and that includes a task that
 * was already archived or cancelled, because archiving removes it from the map. Ownership checks
 * compare against the name of the current authentication.
 */
package com.torrotro.deployit.engine.tasker;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.task.DeploymentTask;
import com.torrotro.deployit.task.ExecutionEngine;
import com.torrotro.deployit.task.TaskRegistry;
import com.torrotro.deployit.task.controltask.ControlTask;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Holds the registered (unfinished) tasks and runs them, each on its own thread. A task leaves the engine
 * when it is archived (DONE) or cancelled (CANCELLED); it then goes to the archive.
 */
@Component
public class Engine implements ExecutionEngine, TaskRegistry {

    private final Archive archive;
    /**
     * Insertion order makes getAllIncompleteTasks list tasks in the order they were registered.
     */
    private final Map<String, Task> tasks = Maps.newLinkedHashMap();

    @Autowired
    public Engine(Archive archive) {
        this.archive = archive;
    }

    @Override
    public Task register(TaskSpecification specification) {
        String id = UUID.randomUUID().toString();
        // The deployment test runs first, so a specification that matches both becomes a
        // DeploymentTask; only ControlTask receives the engine itself.
        Task task = DeploymentTask.isDeployment(specification) ? new DeploymentTask(id, specification)
                : ControlTask.isControl(specification) ? new ControlTask(id, specification, this) : new Task(id, specification);
        synchronized (tasks) {
            tasks.put(id, task);
        }
        logger.info("Registered task {}", task);
        return task;
    }

    @Override
    public Task getTask(String taskId) {
        synchronized (tasks) {
            return tasks.get(taskId);
        }
    }

    @Override
    public void execute(String taskId) {
        // Task.start throws IllegalStateException unless the task is PENDING or STOPPED.
        findTask(taskId).start();
    }

    @Override
    public void stopExecution(String taskId) {
        // false lets the running step finish; abortExecution passes true, which also interrupts
        // the runner thread.
        findTask(taskId).stop(false);
    }

    @Override
    public void abortExecution(String taskId) {
        findTask(taskId).stop(true);
    }

    @Override
    public void cancel(String taskId) {
        Task task = findTask(taskId);
        // The state check in cancel runs before archiving, so cancelling a running task throws and
        // the task stays registered.
        task.cancel();
        archive(task);
    }

    public void archive(String taskId) {
        Task task = findTask(taskId);
        // done throws unless the task is EXECUTED, and the task then stays registered.
        task.done();
        archive(task);
    }

    private void archive(Task task) {
        // The task is stored before it is removed, so it stays findable until the archive holds
        // it; if archiving throws, the task stays in the map with its new state.
        archive.archive(task);
        synchronized (tasks) {
            tasks.remove(task.getId());
        }
    }

    @Override
    public void assignTask(String taskId, String owner) {
        findTask(taskId).setOwner(owner);
    }

    @Override
    public void assignMyTask(String taskId, String owner) {
        Task task = findTask(taskId);
        // Only the current owner may hand the task on; a task with a null owner never matches, so
        // no one can pass this check for it.
        if (!Permissions.getAuthentication().getName().equals(task.getOwner())) {
            throw PermissionDeniedException.withMessage("Task " + taskId + " is not yours to assign");
        }
        task.setOwner(owner);
    }

    @Override
    public List<com.torrotro.deployit.task.Task> getAllIncompleteTasks() {
        synchronized (tasks) {
            // The copy is taken under the lock, so callers can iterate it while tasks are
            // registered or removed.
            return Lists.<com.torrotro.deployit.task.Task>newArrayList(tasks.values());
        }
    }

    @Override
    public List<com.torrotro.deployit.task.Task> getAllIncompleteTasksForCurrentUser() {
        // Filters the copy by comparing the owner with equals; tasks with a null owner are never
        // included.
        String user = Permissions.getAuthentication().getName();
        List<com.torrotro.deployit.task.Task> result = Lists.newArrayList();
        for (com.torrotro.deployit.task.Task task : getAllIncompleteTasks()) {
            if (user.equals(task.getOwner())) {
                result.add(task);
            }
        }
        return result;
    }

    private Task findTask(String taskId) {
        Task task = getTask(taskId);
        if (task == null) {
            throw new TaskNotFoundException("engine", taskId);
        }
        return task;
    }

    private static final Logger logger = LoggerFactory.getLogger(Engine.class);
}
