/*
 * A TaskInfo built from a TaskWithSteps, so getTaskState returns the task with its steps.
 */
package com.torrotro.deployit.cli.api.legacy;

import com.torrotro.deployit.engine.api.execution.TaskWithSteps;

import java.util.ArrayList;
import java.util.List;

/**
 * A task with its steps (in getTaskState()).
 */
public class FullTaskInfo extends TaskInfo {

    public FullTaskInfo(TaskWithSteps task) {
        super(task);
    }

    /**
     * Wraps each task in input order into a new list; an empty input gives an empty list.
     */
    public static List<FullTaskInfo> asFullList(List<TaskWithSteps> tasks) {
        List<FullTaskInfo> infos = new ArrayList<FullTaskInfo>();
        for (TaskWithSteps task : tasks) {
            infos.add(new FullTaskInfo(task));
        }
        return infos;
    }
}
