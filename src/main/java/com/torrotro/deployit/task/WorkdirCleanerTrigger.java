/*
 * Holds the work directories given at construction and deletes them on a finishing task event. As
 * an ExecutionStateListener it ignores step events and acts on task events only.
 */
package com.torrotro.deployit.task;

import com.google.common.collect.Lists;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.spi.execution.ExecutionStateListener;
import com.torrotro.deployit.engine.spi.execution.StepExecutionStateEvent;
import com.torrotro.deployit.engine.spi.execution.TaskExecutionStateEvent;
import com.torrotro.deployit.repository.WorkDir;

import java.util.List;

/**
 * Deletes the task's work directories once the task is DONE or CANCELLED.
 */
public class WorkdirCleanerTrigger implements ExecutionStateListener {

    private final List<WorkDir> workDirs;

    public WorkdirCleanerTrigger(WorkDir... workDirs) {
        // The varargs array is copied into a new list, and getWorkDirs returns that same list, so
        // changes made through it alter what later events delete.
        this.workDirs = Lists.newArrayList(workDirs);
    }

    public List<WorkDir> getWorkDirs() {
        return workDirs;
    }

    @Override
    public void stepStateChanged(StepExecutionStateEvent event) {
    }

    @Override
    public void taskStateChanged(TaskExecutionStateEvent event) {
        if (event.currentState() == TaskExecutionState.DONE || event.currentState() == TaskExecutionState.CANCELLED) {
            for (WorkDir workDir : workDirs) {
                // Directories are deleted in list order; if one delete throws, the rest are not
                // reached.
                workDir.delete();
            }
        }
    }
}
