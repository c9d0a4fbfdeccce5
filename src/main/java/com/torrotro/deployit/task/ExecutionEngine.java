package com.torrotro.deployit.task;

import com.torrotro.deployit.engine.tasker.TaskSpecification;

import java.util.List;

/**
 * The older name of the engine's execution calls (engine.tasker.Engine implements it).
 */
public interface ExecutionEngine {

    Task register(TaskSpecification specification);

    void execute(String taskId);

    void cancel(String taskId);

    void stopExecution(String taskId);

    void abortExecution(String taskId);

    void archive(String taskId);

    List<Task> getAllIncompleteTasksForCurrentUser();

    List<Task> getAllIncompleteTasks();
}
