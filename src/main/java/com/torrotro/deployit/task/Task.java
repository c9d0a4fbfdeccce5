package com.torrotro.deployit.task;

import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;

import java.util.List;

/**
 * The older name of a task held by the engine (engine.tasker.Task implements it). Steps are numbered from 1.
 */
public interface Task extends TaskWithSteps {

    String getLabel();

    int getNrOfSteps();

    @Override
    List<? extends TaskStep> getSteps();

    TaskStep getStep(int stepNr);

    void moveStep(int stepNr, int newPosition);

    /**
     * The older name of TaskExecutionState, which implements it.
     */
    interface State {
        TaskExecutionState PENDING = TaskExecutionState.PENDING;
        TaskExecutionState EXECUTING = TaskExecutionState.EXECUTING;
        TaskExecutionState EXECUTED = TaskExecutionState.EXECUTED;
        TaskExecutionState STOPPED = TaskExecutionState.STOPPED;
        TaskExecutionState CANCELLED = TaskExecutionState.CANCELLED;
        TaskExecutionState DONE = TaskExecutionState.DONE;

        String name();
    }
}
