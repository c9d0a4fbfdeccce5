package com.torrotro.deployit.engine.api.execution;

import com.torrotro.deployit.task.Task;

/**
 * PENDING (registered) -> EXECUTING -> EXECUTED (all steps ran) or STOPPED (a step failed, or stop/abort);
 * STOPPED -> EXECUTING again, or CANCELLED; EXECUTED -> DONE (archived). PENDING may be cancelled too.
 */
public enum TaskExecutionState implements Task.State {
    PENDING, EXECUTING, EXECUTED, STOPPED, CANCELLED, DONE
}
