package com.torrotro.deployit.jcr.grouping;

import com.google.common.collect.Lists;
import com.torrotro.deployit.task.DeploymentTaskInfo;

import java.util.List;

/**
 * The durations (ms) of the tasks in a group, in the order they were processed.
 */
public class Duration implements Function<List<Long>> {

    private final String name;

    public Duration(String name) {
        this.name = name;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Long> invoke(Object aggregationResult, DeploymentTaskInfo taskInfo) {
        List<Long> durations = aggregationResult == null ? Lists.<Long>newArrayList() : (List<Long>) aggregationResult;
        durations.add(taskInfo.getDurationInMillis());
        return durations;
    }

    @Override
    public String getName() {
        return name;
    }
}
