package com.torrotro.deployit.core.rest.api.reports;

import com.torrotro.deployit.task.DeploymentTaskInfo;
import com.torrotro.deployit.task.Task;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts of archived tasks by outcome: DONE without failures is successful, DONE after a failure is failed
 * (retried), CANCELLED is aborted; other states are not counted.
 */
public class TaskStateData {

    private final AtomicInteger noOfSuccessfulDeployments = new AtomicInteger();
    private final AtomicInteger noOfFailedDeployments = new AtomicInteger();
    private final AtomicInteger noOfAbortedDeployments = new AtomicInteger();
    private long totalSuccessfulDuration;

    public AtomicInteger getNoOfSuccessfulDeployments() {
        return noOfSuccessfulDeployments;
    }

    public AtomicInteger getNoOfFailedDeployments() {
        return noOfFailedDeployments;
    }

    public AtomicInteger getNoOfAbortedDeployments() {
        return noOfAbortedDeployments;
    }

    /** The sum of the three counters. */
    public int getTotalTasks() {
        return noOfSuccessfulDeployments.get() + noOfFailedDeployments.get() + noOfAbortedDeployments.get();
    }

    public int getTotalSuccessfulTasks() {
        return noOfSuccessfulDeployments.get();
    }

    /** The summed duration (ms) of the successful tasks added with addTaskAndDuration; callers divide by getTotalSuccessfulTasks. */
    public long getTotalSuccessfulDuration() {
        return totalSuccessfulDuration;
    }

    public void addTask(DeploymentTaskInfo task) {
        if (isSuccessful(task)) {
            noOfSuccessfulDeployments.incrementAndGet();
        } else if (Task.State.DONE.equals(task.getState())) {
            noOfFailedDeployments.incrementAndGet();
        } else if (Task.State.CANCELLED.equals(task.getState())) {
            noOfAbortedDeployments.incrementAndGet();
        }
    }

    public void addTaskAndDuration(DeploymentTaskInfo task) {
        addTask(task);
        if (isSuccessful(task)) {
            totalSuccessfulDuration += task.getDurationInMillis();
        }
    }

    private static boolean isSuccessful(DeploymentTaskInfo task) {
        return Task.State.DONE.equals(task.getState()) && task.getFailureCount() == 0;
    }
}
