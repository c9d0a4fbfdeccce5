/*
 * Ranks applications by deployments that reached the DONE state after at least one failure, using
 * the grouping and ordering of Top5DeploymentsByState; DONE rows with no failures belong to
 * Top5SuccessfulDeployments instead.
 */
package com.torrotro.deployit.core.rest.api.reports.widgets;

import com.torrotro.deployit.task.Task;
import com.torrotro.deployit.task.TaskArchive;

import java.util.Map;

public class Top5RetriedDeployments extends Top5DeploymentsByState {

    private Top5RetriedDeployments(TaskArchive taskArchive) {
        this.taskArchive = taskArchive;
    }

    public static final Widget getInstance(TaskArchive tasks) {
        return new Top5RetriedDeployments(tasks);
    }


    @Override
    boolean accept(Map<String, Object> task) {
        return Task.State.DONE.equals(task.get(STATE)) && (Integer) task.get(FAILURE_COUNT) > 0;
    }

}
