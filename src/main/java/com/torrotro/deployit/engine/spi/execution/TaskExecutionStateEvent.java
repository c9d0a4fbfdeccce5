/*
 * Immutable record of one task state change. Task.changeStepState's sibling, Task.changeState,
 * builds it from the state held before the assignment, so prevState is the old state and
 * currentState the new one.
 */
package com.torrotro.deployit.engine.spi.execution;

import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;

public class TaskExecutionStateEvent {

    private final TaskWithSteps task;
    private final TaskExecutionState prevState;
    private final TaskExecutionState currentState;

    public TaskExecutionStateEvent(TaskWithSteps task, TaskExecutionState prevState, TaskExecutionState currentState) {
        this.task = task;
        this.prevState = prevState;
        this.currentState = currentState;
    }

    public TaskWithSteps task() {
        return task;
    }

    public TaskExecutionState prevState() {
        return prevState;
    }

    public TaskExecutionState currentState() {
        return currentState;
    }
}
