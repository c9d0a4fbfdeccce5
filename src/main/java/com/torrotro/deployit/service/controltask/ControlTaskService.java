package com.torrotro.deployit.service.controltask;

import com.torrotro.deployit.engine.tasker.TaskRunner;
import com.torrotro.deployit.engine.tasker.TaskSpecification;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.MethodDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.task.TaskType;
import com.torrotro.deployit.task.controltask.ControlTask;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.torrotro.deployit.checks.Checks.checkArgument;

/**
 * Runs a control task of a configuration item (a method of its type marked @ControlTask, returning the steps) as a
 * task of type CONTROL, and answers when it has ended: executed (then archived) or stopped; or only makes its task.
 */
@Component
public class ControlTaskService {

    private final TaskRunner taskRunner;

    @Autowired
    public ControlTaskService(TaskRunner taskRunner) {
        this.taskRunner = taskRunner;
    }

    public ControlTask execute(ConfigurationItem ci, String controlTaskName) {
        return (ControlTask) taskRunner.run(specification(ci, controlTaskName));
    }

    /** The task of the control task, to register in the engine. */
    public TaskSpecification specification(ConfigurationItem ci, String controlTaskName) {
        MethodDescriptor controlTask = null;
        for (MethodDescriptor each : DescriptorRegistry.getDescriptor(ci.getType()).getControlTasks()) {
            if (each.getName().equals(controlTaskName)) {
                controlTask = each;
            }
        }
        checkArgument(controlTask != null, "Type %s has no control task %s", ci.getType(), controlTaskName);
        List<Step> steps = controlTask.invoke(ci);
        TaskSpecification specification = new TaskSpecification(controlTask.getLabel() + " " + ci.getId(), Permissions.getAuthentication().getName(), steps);
        specification.getMetadata().put("taskType", TaskType.CONTROL.name());
        return specification;
    }
}
