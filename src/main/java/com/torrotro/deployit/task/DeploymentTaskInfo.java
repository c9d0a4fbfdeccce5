/*
 * Adapts any TaskWithSteps to a read-only view by passing each call to the wrapped task, so values
 * show that task at call time and nothing is cached. Metadata entries become named getters, and
 * Joda dates become Calendars, with null kept as null. Step numbers passed to getStep start at 1.
 */
package com.torrotro.deployit.task;

import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;

import java.util.Calendar;
import java.util.List;

import org.joda.time.DateTime;

/**
 * The older view of an archived task (a task.archive.ArchivedTask): dates as Calendars, metadata as getters.
 */
public class DeploymentTaskInfo {

    private final TaskWithSteps task;

    public DeploymentTaskInfo(TaskWithSteps task) {
        this.task = task;
    }

    public String getId() {
        return task.getId();
    }

    public String getApplicationName() {
        return task.getMetadata().get("application");
    }

    public String getApplicationVersion() {
        return task.getMetadata().get("version");
    }

    public String getEnvironment() {
        return task.getMetadata().get("environment");
    }

    public String getOwner() {
        return task.getOwner();
    }

    public TaskExecutionState getState() {
        return task.getState();
    }

    public Calendar getStartDate() {
        return toCalendar(task.getStartDate());
    }

    public Calendar getCompletionDate() {
        return toCalendar(task.getCompletionDate());
    }

    public TaskType getDeploymentType() {
        // A missing taskType makes Enum.valueOf throw NullPointerException, and an unknown name
        // throws IllegalArgumentException.
        return TaskType.valueOf(task.getMetadata().get("taskType"));
    }

    public long getDurationInMillis() {
        // Both dates must be set or this throws NullPointerException; a start at 1000 ms and a
        // completion at 4500 ms give 3500.
        return task.getCompletionDate().getMillis() - task.getStartDate().getMillis();
    }

    public int getFailureCount() {
        return task.getFailureCount();
    }

    public int getCurrentStepNr() {
        return task.getCurrentStepNr();
    }

    /**
     * The steps of archived and engine tasks are TaskStepInfos.
     */
    @SuppressWarnings("unchecked")
    public List<TaskStepInfo> getSteps() {
        return (List<TaskStepInfo>) task.getSteps();
    }

    public TaskStepInfo getStep(int stepNr) {
        // Step 1 is index 0, and 0 or a number past the list throws IndexOutOfBoundsException. Any
        // step of an archived task searched without loading steps also throws, because its list is
        // empty.
        return getSteps().get(stepNr - 1);
    }

    private static Calendar toCalendar(DateTime date) {
        return date == null ? null : date.toGregorianCalendar();
    }
}
