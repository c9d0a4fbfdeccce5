package com.torrotro.deployit.core.rest.api.reports.widgets;

import com.torrotro.deployit.task.Task;
import com.torrotro.deployit.task.TaskArchive;

import java.util.Map;

/**
 * Provides top 5 successful (having (failureCount == 0) and marked as DONE)  applications with minimum failureCount of zero for a given time interval.
 * The provided data points are the name of the applications, the total number of deployments, the percentage of deployments made to the application over the timeinterval.
 */
public class Top5SuccessfulDeployments extends Top5DeploymentsByState {

    private Top5SuccessfulDeployments(TaskArchive taskArchive) {
        this.taskArchive = taskArchive;
    }

    public static final Widget getInstance(TaskArchive tasks) {
        return new Top5SuccessfulDeployments(tasks);
    }


    @Override
    boolean accept(Map<String, Object> task) {
        // A DONE row with failureCount zero counts. Rows of the same application with failures
        // still add to its total, so the percentage is its share of clean deployments.
        return Task.State.DONE.equals(task.get(STATE)) && (Integer) task.get(FAILURE_COUNT) == 0;
    }

}
