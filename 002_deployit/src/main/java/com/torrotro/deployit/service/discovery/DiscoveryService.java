package com.torrotro.deployit.service.discovery;

import com.google.common.collect.Lists;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.tasker.Task;
import com.torrotro.deployit.engine.tasker.TaskRunner;
import com.torrotro.deployit.engine.tasker.TaskSpecification;
import com.torrotro.deployit.exception.DeployitException;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.inspection.Inspectable;
import com.torrotro.deployit.plugin.api.inspection.InspectionStep;
import com.torrotro.deployit.plugin.api.inspection.InspectionStepAdapter;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.task.ExecutionEngine;
import com.torrotro.deployit.task.TaskType;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.torrotro.deployit.checks.Checks.checkArgument;

/**
 * Inspects a configuration item whose type can be inspected, as a task of type INSPECTION: its steps set the
 * item's inspected properties and report the items they discover.
 */
@Component
public class DiscoveryService {

    private final TaskRunner taskRunner;
    private final ExecutionEngine engine;

    @Autowired
    public DiscoveryService(TaskRunner taskRunner, ExecutionEngine engine) {
        this.taskRunner = taskRunner;
        this.engine = engine;
    }

    /** The inspected item first, then the items discovered. A task that stops is cancelled and reported. */
    public List<ConfigurationItem> discoverConfigurationItem(ConfigurationItem item) {
        checkArgument(item instanceof Inspectable, "Type %s cannot be inspected", item.getType());
        List<ConfigurationItem> result = Lists.newArrayList(item);
        List<Step> steps = Lists.newArrayList();
        for (InspectionStep step : ((Inspectable) item).getInspectionSteps()) {
            steps.add(new InspectionStepAdapter(step, result));
        }
        TaskSpecification specification = new TaskSpecification("Inspection of " + item.getId(), Permissions.getAuthentication().getName(), steps);
        specification.getMetadata().put("taskType", TaskType.INSPECTION.name());
        Task task = taskRunner.run(specification);
        if (task.getState() != TaskExecutionState.DONE) {
            engine.cancel(task.getId());
            throw new DeployitException("Inspection of %s failed:\n%s", item.getId(), task.getStep(task.getCurrentStepNr()).getLog());
        }
        return result;
    }
}
