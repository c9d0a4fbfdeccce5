package com.torrotro.deployit.task.controltask;

import com.torrotro.deployit.engine.tasker.Task;
import com.torrotro.deployit.engine.tasker.TaskSpecification;
import com.torrotro.deployit.task.ExecutionEngine;
import com.torrotro.deployit.task.TaskType;

/**
 * A task of taskType CONTROL: the steps of a control task of a configuration item, as the engine runs them.
 */
public class ControlTask extends Task {

    private final ExecutionEngine engine;

    public ControlTask(String id, TaskSpecification specification, ExecutionEngine engine) {
        super(id, specification);
        this.engine = engine;
    }

    public static boolean isControl(TaskSpecification specification) {
        return TaskType.CONTROL.name().equals(specification.getMetadata().get("taskType"));
    }

    /** Cancels the (pending or stopped) task in the engine, which archives it. */
    public void cancel() {
        engine.cancel(getId());
    }
}
