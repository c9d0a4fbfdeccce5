/*
 * Read-only view of one step of a task, as the task service reports it.
 */
package com.torrotro.deployit.engine.api.execution;

import org.joda.time.DateTime;

public interface StepState {

    String getDescription();

    StepExecutionState getState();

    DateTime getStartDate();

    DateTime getCompletionDate();

    int getFailureCount();

    String getLog();
}
