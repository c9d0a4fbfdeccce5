package com.torrotro.deployit.engine.xml;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.torrotro.deployit.engine.api.execution.StepState;

/**
 * Writes a step as an element with attributes state and failureCount, and children description, startDate and
 * completionDate (ISO 8601, when set) and log. Subclasses read steps, or refuse to.
 */
public abstract class AbstractStepConverter implements Converter {

    @Override
    public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
        return StepState.class.isAssignableFrom(type);
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        StepState step = (StepState) source;
        writer.addAttribute("state", step.getState().name());
        writer.addAttribute("failureCount", String.valueOf(step.getFailureCount()));
        Converters.writeNode("description", step.getDescription(), writer);
        Converters.writeDate("startDate", step.getStartDate(), writer);
        Converters.writeDate("completionDate", step.getCompletionDate(), writer);
        Converters.writeNode("log", step.getLog(), writer);
    }
}
