/*
 * Immutable record of one step's state change within its task. Task.changeStepState reads the
 * step's state before calling setState, so prevState holds the old state and currentState the new
 * one. Listeners receive it while the task's lock is held, on the thread that made the change.
 */
package com.torrotro.deployit.engine.spi.execution;

import com.torrotro.deployit.engine.api.execution.StepExecutionState;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;

/**
 * step() is the engine's engine.tasker.TaskStep.
 */
public class StepExecutionStateEvent {

    private final TaskWithSteps task;
    private final StepState step;
    private final StepExecutionState prevState;
    private final StepExecutionState currentState;

    public StepExecutionStateEvent(TaskWithSteps task, StepState step, StepExecutionState prevState, StepExecutionState currentState) {
        this.task = task;
        this.step = step;
        this.prevState = prevState;
        this.currentState = currentState;
    }

    public TaskWithSteps task() {
        return task;
    }

    public StepState step() {
        return step;
    }

    public StepExecutionState prevState() {
        return prevState;
    }

    public StepExecutionState currentState() {
        return currentState;
    }
}
