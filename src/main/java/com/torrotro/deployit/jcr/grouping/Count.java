/*
 * Counts the tasks in a group; taskInfo is never read.
 */
package com.torrotro.deployit.jcr.grouping;

import com.torrotro.deployit.task.DeploymentTaskInfo;

/**
 * The number of tasks in a group.
 */
public class Count implements Function<Integer> {

    private final String name;

    public Count(String name) {
        this.name = name;
    }

    @Override
    public Integer invoke(Object aggregationResult, DeploymentTaskInfo taskInfo) {
        // The first task turns null into 1, and each later one adds 1: null, 1, 2, 3 for three
        // tasks.
        return aggregationResult == null ? 1 : (Integer) aggregationResult + 1;
    }

    @Override
    public String getName() {
        return name;
    }
}
