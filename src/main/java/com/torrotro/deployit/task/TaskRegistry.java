package com.torrotro.deployit.task;

/**
 * The older name of the engine's task registry (engine.tasker.Engine implements it).
 */
public interface TaskRegistry {

    /**
     * Null when no such task is registered (archived or unknown).
     */
    Task getTask(String taskId);

    void assignTask(String taskId, String owner);

    /**
     * As assignTask, only for a task the current user owns.
     */
    void assignMyTask(String taskId, String owner);
}
