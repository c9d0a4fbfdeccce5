package com.torrotro.deployit.plugin.api.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

import com.google.common.collect.Maps;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.ControlTask;

/**
 * A control task of a configuration item type: a no-argument method annotated with @ControlTask that returns the
 * steps to run.
 */
public class MethodDescriptor {

    private final Descriptor owner;
    private final Method method;
    private final ControlTask controlTask;
    private final Map<String, String> attributes = Maps.newLinkedHashMap();

    MethodDescriptor(Descriptor owner, Method method) {
        this.owner = owner;
        this.method = method;
        this.controlTask = method.getAnnotation(ControlTask.class);
        for (String attribute : controlTask.attributes()) {
            int eq = attribute.indexOf('=');
            attributes.put(attribute.substring(0, eq).trim(), attribute.substring(eq + 1).trim());
        }
    }

    public String getName() {
        return method.getName();
    }

    /** The type name plus the task name, e.g. "overthere.Host.start". */
    public String getFqn() {
        return owner.getType() + "." + getName();
    }

    public String getLabel() {
        return controlTask.label().length() > 0 ? controlTask.label() : getName();
    }

    public String getDescription() {
        return controlTask.description();
    }

    public Map<String, String> getAttributes() {
        return Collections.unmodifiableMap(attributes);
    }

    /** Calls the task method on the item and returns what it returns (the steps). */
    @SuppressWarnings("unchecked")
    public <T> T invoke(ConfigurationItem item) {
        try {
            return (T) method.invoke(item);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot run control task " + this, e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Control task " + this + " failed", e.getCause());
        }
    }

    @Override
    public String toString() {
        return getFqn();
    }
}
