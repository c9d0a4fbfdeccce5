package com.torrotro.deployit.cli.api.legacy;

import com.torrotro.deployit.engine.api.execution.TaskState;

import java.util.ArrayList;
import java.util.List;

/**
 * A task as the CLI hands it to scripts: its state from the server, with the id at hand for starting it.
 */
public class TaskInfo {

    private final TaskState taskState;

    public TaskInfo(TaskState taskState) {
        this.taskState = taskState;
    }

    public static List<TaskInfo> asList(List<TaskState> tasks) {
        List<TaskInfo> infos = new ArrayList<TaskInfo>();
        for (TaskState task : tasks) {
            infos.add(new TaskInfo(task));
        }
        return infos;
    }

    public String getId() {
        return taskState.getId();
    }

    public TaskState getTaskState() {
        return taskState;
    }

    @Override
    public String toString() {
        return taskState.getId() + " " + taskState.getState() + ": " + taskState.getDescription();
    }
}
