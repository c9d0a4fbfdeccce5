package com.torrotro.deployit.engine.tasker;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.engine.spi.execution.ExecutionStateListener;

import java.util.List;
import java.util.Map;

/**
 * A task's attributes. The engine puts each listener of the task specification here under its class name and
 * tells the listeners found here, so unsetting one stops its notifications.
 */
public class TaskExecutionContext {

    private final Map<String, Object> attributes = Maps.newLinkedHashMap();

    public synchronized Object getAttribute(String name) {
        return attributes.get(name);
    }

    public synchronized void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public synchronized void unsetAttribute(String name) {
        attributes.remove(name);
    }

    synchronized List<ExecutionStateListener> getListeners() {
        List<ExecutionStateListener> listeners = Lists.newArrayList();
        for (Object value : attributes.values()) {
            if (value instanceof ExecutionStateListener) {
                listeners.add((ExecutionStateListener) value);
            }
        }
        return listeners;
    }
}
