package com.torrotro.deployit.jcr.grouping;

import com.torrotro.deployit.task.DeploymentTaskInfo;

/**
 * An aggregate of a GroupBy: folds each task of a group into the value stored under getName().
 */
public interface Function<T> {

    T invoke(Object aggregationResult, DeploymentTaskInfo taskInfo);

    String getName();
}
