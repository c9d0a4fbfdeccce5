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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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
    private final Map<String, List<ConfigurationItem>> results = new ConcurrentHashMap<String, List<ConfigurationItem>>();

    @Autowired
    public DiscoveryService(TaskRunner taskRunner, ExecutionEngine engine) {
        this.taskRunner = taskRunner;
        this.engine = engine;
    }

    /** The inspected item first, then the items discovered. A task that stops is cancelled and reported. */
    public List<ConfigurationItem> discoverConfigurationItem(ConfigurationItem item) {
        List<ConfigurationItem> result = Lists.newArrayList(item);
        Task task = taskRunner.run(specification(item, result));
        if (task.getState() != TaskExecutionState.DONE) {
            engine.cancel(task.getId());
            throw new DeployitException("Inspection of %s failed:\n%s", item.getId(), task.getStep(task.getCurrentStepNr()).getLog());
        }
        return result;
    }

    /** Registers the inspection as a task (not started); what it finds is kept under the task's id, also once archived. */
    public String createTask(ConfigurationItem item) {
        List<ConfigurationItem> result = Lists.newArrayList(item);
        String taskId = engine.register(specification(item, result)).getId();
        results.put(taskId, result);
        return taskId;
    }

    /** The inspected item and the items found so far by the task of createTask; null for another task. */
    public List<ConfigurationItem> getResults(String taskId) {
        return results.get(taskId);
    }

    private TaskSpecification specification(ConfigurationItem item, List<ConfigurationItem> result) {
        checkArgument(item instanceof Inspectable, "Type %s cannot be inspected", item.getType());
        List<Step> steps = Lists.newArrayList();
        for (InspectionStep step : ((Inspectable) item).getInspectionSteps()) {
            steps.add(new InspectionStepAdapter(step, result));
        }
        TaskSpecification specification = new TaskSpecification("Inspection of " + item.getId(), Permissions.getAuthentication().getName(), steps);
        specification.getMetadata().put("taskType", TaskType.INSPECTION.name());
        return specification;
    }
}
