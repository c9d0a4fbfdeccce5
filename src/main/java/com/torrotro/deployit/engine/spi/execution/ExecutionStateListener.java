package com.torrotro.deployit.engine.spi.execution;

/**
 * Told of every state change of a task and of its steps, on the thread that made the change.
 */
public interface ExecutionStateListener {

    void stepStateChanged(StepExecutionStateEvent event);

    void taskStateChanged(TaskExecutionStateEvent event);
}
