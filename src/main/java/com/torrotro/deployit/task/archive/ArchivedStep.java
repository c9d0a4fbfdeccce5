/*
 * Holds one step as read back from the archive. The archive reader fills a fresh instance through
 * the setters, and callers read it through the StepState getters. Fields stay null or zero until
 * set.
 */
package com.torrotro.deployit.task.archive;

import com.torrotro.deployit.engine.api.execution.StepExecutionState;
import com.torrotro.deployit.task.TaskStepInfo;

import java.util.Calendar;

import org.joda.time.DateTime;

public class ArchivedStep implements TaskStepInfo {

    private String description;
    private StepExecutionState state;
    private DateTime startDate;
    private DateTime completionDate;
    private String log;
    private int failureCount;

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public StepExecutionState getState() {
        return state;
    }

    public void setState(StepExecutionState state) {
        this.state = state;
    }

    @Override
    public DateTime getStartDate() {
        return startDate;
    }

    public void setStartDate(DateTime startDate) {
        this.startDate = startDate;
    }

    @Override
    public DateTime getCompletionDate() {
        return completionDate;
    }

    public void setCompletionDate(DateTime completionDate) {
        this.completionDate = completionDate;
    }

    @Override
    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    @Override
    public int getFailureCount() {
        return failureCount;
    }

    public void setFailureCount(int failureCount) {
        this.failureCount = failureCount;
    }

    /**
     * The completion date, else the start date; a step that never ran was last changed at the epoch.
     */
    @Override
    public Calendar getLastModificationDate() {
        // A step that started but never completed reports its start date, and one with both dates
        // reports the completion date.
        DateTime date = completionDate != null ? completionDate : startDate;
        // A new GregorianCalendar is built on every call, so callers may change it without
        // touching the stored DateTime; with both dates null it holds millisecond 0.
        return (date == null ? new DateTime(0L) : date).toGregorianCalendar();
    }
}
