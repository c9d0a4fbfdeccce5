package com.torrotro.deployit.engine.xml;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.api.execution.TaskState;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;

import java.util.Map;

/**
 * Writes a task as an element with attributes id, state, owner, currentStepNr, nrSteps and failureCount, and children
 * description, startDate and completionDate (ISO 8601, when set), metadata ({@code <entry key="..">} elements) and, for
 * a task with steps, steps (a {@code <step>} element each). Subclasses read tasks, or refuse to.
 */
public abstract class AbstractTaskConverter implements Converter {

    @Override
    public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
        return TaskState.class.isAssignableFrom(type);
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        TaskState task = (TaskState) source;
        writer.addAttribute("id", task.getId());
        writer.addAttribute("state", task.getState().name());
        if (task.getOwner() != null) {
            writer.addAttribute("owner", task.getOwner());
        }
        writer.addAttribute("currentStepNr", String.valueOf(task.getCurrentStepNr()));
        writer.addAttribute("nrSteps", String.valueOf(task.getNrSteps()));
        writer.addAttribute("failureCount", String.valueOf(task.getFailureCount()));
        Converters.writeNode("description", task.getDescription(), writer);
        Converters.writeDate("startDate", task.getStartDate(), writer);
        Converters.writeDate("completionDate", task.getCompletionDate(), writer);
        writer.startNode("metadata");
        for (Map.Entry<String, String> entry : task.getMetadata().entrySet()) {
            writer.startNode("entry");
            writer.addAttribute("key", entry.getKey());
            writer.setValue(String.valueOf(entry.getValue()));
            writer.endNode();
        }
        writer.endNode();
        if (task instanceof TaskWithSteps) {
            writer.startNode("steps");
            for (StepState step : ((TaskWithSteps) task).getSteps()) {
                writer.startNode("step");
                context.convertAnother(step);
                writer.endNode();
            }
            writer.endNode();
        }
    }
}
