package com.torrotro.deployit.engine.tasker;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.engine.spi.execution.ExecutionStateListener;
import com.torrotro.deployit.plugin.api.flow.Step;

import java.util.List;
import java.util.Map;

/**
 * What the engine registers as a task: its steps in execution order, the listeners to tell of state changes,
 * and metadata (taskType, environment_id, environment, application, version, ...).
 */
public class TaskSpecification {

    private final String description;
    private final String owner;
    private final List<Step> steps;
    private final List<ExecutionStateListener> listeners = Lists.newArrayList();
    private final Map<String, String> metadata = Maps.newHashMap();

    public TaskSpecification(String description, String owner, List<Step> steps) {
        this.description = description;
        this.owner = owner;
        this.steps = steps;
    }

    public String getDescription() {
        return description;
    }

    public String getOwner() {
        return owner;
    }

    public List<Step> getSteps() {
        return steps;
    }

    public List<ExecutionStateListener> getListeners() {
        return listeners;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }
}
