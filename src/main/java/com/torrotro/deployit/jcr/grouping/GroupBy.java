/*
 * Groups tasks and aggregates them. Each process call wraps a task in DeploymentTaskInfo, reads
 * the grouping properties through their getters to build a key, and finds or creates that key's
 * row. The functions then fold the task into that row, so results build up across calls.
 */
package com.torrotro.deployit.jcr.grouping;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;
import com.torrotro.deployit.task.DeploymentTaskInfo;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Groups tasks by properties of their DeploymentTaskInfo (e.g. "applicationName" reads getApplicationName()).
 * Each result row holds the group's property values and, under each function's name, its aggregate.
 */
public class GroupBy {

    private final List<String> groupKeys;
    private final List<Function<?>> functions;
    /**
     * Keys are lists compared element by element; the linked map keeps groups in the order their
     * first task arrived.
     */
    private final Map<List<Object>, Map<String, Object>> groups = Maps.newLinkedHashMap();

    public GroupBy(List<String> groupKeys, Function<?>... functions) {
        this.groupKeys = groupKeys;
        this.functions = Arrays.asList(functions);
    }

    public void process(TaskWithSteps task) {
        DeploymentTaskInfo taskInfo = new DeploymentTaskInfo(task);
        List<Object> key = Lists.newArrayList();
        for (String property : groupKeys) {
            key.add(property(taskInfo, property));
        }
        Map<String, Object> row = groups.get(key);
        if (row == null) {
            row = Maps.newHashMap();
            for (int i = 0; i < groupKeys.size(); i++) {
                row.put(groupKeys.get(i), key.get(i));
            }
            groups.put(key, row);
        }
        for (Function<?> function : functions) {
            // The function gets the row's current value under its name (null on a group's first
            // task) and the task, and its result replaces that value.
            row.put(function.getName(), function.invoke(row.get(function.getName()), taskInfo));
        }
    }

    public Collection<Map<String, Object>> getResult() {
        return groups.values();
    }

    private static Object property(DeploymentTaskInfo taskInfo, String property) {
        try {
            return DeploymentTaskInfo.class.getMethod("get" + Character.toUpperCase(property.charAt(0)) + property.substring(1)).invoke(taskInfo);
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot group tasks by " + property, e);
        }
    }
}
