/*
 * Read-only view of a task's progress and ownership, returned by the task service for registered
 * and archived tasks.
 */
package com.torrotro.deployit.engine.api.execution;

import java.util.Map;

import org.joda.time.DateTime;

public interface TaskState {

    String getId();

    String getDescription();

    TaskExecutionState getState();

    DateTime getStartDate();

    DateTime getCompletionDate();

    int getCurrentStepNr();

    int getNrSteps();

    String getOwner();

    int getFailureCount();

    Map<String, String> getMetadata();
}
