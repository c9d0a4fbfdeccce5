package com.torrotro.deployit.engine.api.execution;

/**
 * SKIP: marked to be skipped; SKIPPED: passed over when the task ran.
 */
public enum StepExecutionState {
    PENDING, SKIP, EXECUTING, DONE, FAILED, SKIPPED;

    public boolean isFinal() {
        return this == DONE || this == SKIPPED;
    }
}
