/*
 * Static helper for listeners; the private constructor keeps it from being instantiated.
 */
package com.torrotro.deployit.engine.spi.execution;

import com.torrotro.deployit.engine.api.execution.TaskExecutionState;

public final class Transitions {

    private Transitions() {
    }

    public static boolean checkTransition(TaskExecutionStateEvent event, TaskExecutionState from, TaskExecutionState to) {
        // True only for an event that went from exactly from to exactly to, with both compared by
        // identity.
        return event.prevState() == from && event.currentState() == to;
    }
}
