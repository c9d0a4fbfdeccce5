/*
 * XStream converters that read the server's task and step XML into ArchivedTask and ArchivedStep
 * objects. Both readers share the Reader base, which answers canConvert, refuses marshal and
 * copies attributes and text children onto bean setters by reflection. TaskReader hands each
 * element under steps back to the XStream context as a StepState, which reaches StepReader, so the
 * two must be registered together.
 */
package com.torrotro.deployit.booter.remote;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.api.execution.TaskState;
import com.torrotro.deployit.engine.xml.XStreamProvider;
import com.torrotro.deployit.task.archive.ArchivedStep;
import com.torrotro.deployit.task.archive.ArchivedTask;

import java.lang.reflect.Method;
import java.util.Iterator;

import org.joda.time.DateTime;

/**
 * Tasks and steps as the client reads them (it sends none): each attribute and each child element with text sets the
 * property of that name of an ArchivedTask or ArchivedStep (dates in ISO 8601), a task's {@code metadata} holds
 * {@code <entry key="k">v</entry>} (or {@code <k>v</k>}) elements and its {@code steps} the step elements.
 */
public class RemoteTaskConverters {

    @XStreamProvider(tagName = "task", readable = TaskState.class)
    public static class TaskReader extends Reader {
        public TaskReader() {
            super(TaskState.class);
        }

        @Override
        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            ArchivedTask task = new ArchivedTask();
            // Attributes are read before moving down, because the reader's attributes belong to
            // the element it is currently on.
            readProperties(task, reader);
            while (reader.hasMoreChildren()) {
                reader.moveDown();
                // Every moveDown here is matched by the moveUp below, whichever branch runs, so
                // the reader ends back on the task element.
                if (reader.getNodeName().equals("steps")) {
                    while (reader.hasMoreChildren()) {
                        reader.moveDown();
                        // convertAnother picks the converter registered for StepState, which is
                        // StepReader, so each nested step is read by the same rules as a top-level
                        // step.
                        task.getSteps().add((StepState) context.convertAnother(task, StepState.class));
                        reader.moveUp();
                    }
                } else if (reader.getNodeName().equals("metadata")) {
                    while (reader.hasMoreChildren()) {
                        reader.moveDown();
                        String key = reader.getAttribute("key");
                        // A child with a key attribute is stored under that key and any other
                        // child under its element name, so <entry key="a">1</entry> and <a>1</a>
                        // both give the metadata entry a=1.
                        task.getMetadata().put(key != null ? key : reader.getNodeName(), reader.getValue());
                        reader.moveUp();
                    }
                } else {
                    set(task, reader.getNodeName(), reader.getValue());
                }
                reader.moveUp();
            }
            return task;
        }
    }

    @XStreamProvider(tagName = "step", readable = StepState.class)
    public static class StepReader extends Reader {
        public StepReader() {
            super(StepState.class);
        }

        @Override
        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            ArchivedStep step = new ArchivedStep();
            readProperties(step, reader);
            while (reader.hasMoreChildren()) {
                reader.moveDown();
                set(step, reader.getNodeName(), reader.getValue());
                reader.moveUp();
            }
            return step;
        }
    }

    abstract static class Reader implements Converter {
        private final Class<?> readable;

        Reader(Class<?> readable) {
            this.readable = readable;
        }

        @Override
        @SuppressWarnings("rawtypes")
        public boolean canConvert(Class type) {
            // Also accepts subtypes, so one reader serves every implementation of the state
            // interface.
            return readable.isAssignableFrom(type);
        }

        @Override
        public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
            throw new UnsupportedOperationException("The client does not send " + readable.getSimpleName());
        }

        static void readProperties(Object target, HierarchicalStreamReader reader) {
            for (Iterator<?> names = reader.getAttributeNames(); names.hasNext(); ) {
                String name = (String) names.next();
                set(target, name, reader.getAttribute(name));
            }
        }

        /** Sets the property of that name, if the target has it, from the text; empty text leaves it unset. */
        @SuppressWarnings({"unchecked", "rawtypes"})
        static void set(Object target, String name, String text) {
            // For example, "startDate" maps to setStartDate.
            String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            for (Method method : target.getClass().getMethods()) {
                // Every public one-parameter method of that name is called, so each overload
                // receives a value.
                if (method.getName().equals(setter) && method.getParameterTypes().length == 1 && text != null && text.length() > 0) {
                    Class<?> type = method.getParameterTypes()[0];
                    // Text for an int goes through Integer.valueOf, whose NumberFormatException is
                    // thrown outside the try below. A DateTime parses ISO 8601 text, and enum text
                    // must match a constant name exactly. Any other parameter type receives the
                    // string unchanged.
                    Object value = type == int.class ? Integer.valueOf(text) : type == DateTime.class ? new DateTime(text)
                            : type.isEnum() ? Enum.valueOf((Class<Enum>) type, text) : text;
                    try {
                        method.invoke(target, value);
                    } catch (Exception e) {
                        // Wraps reflective failures, such as a string passed to a parameter of
                        // another type or an exception thrown by the setter itself.
                        throw new IllegalStateException("Cannot set " + name + " of " + target.getClass().getSimpleName() + " to " + text, e);
                    }
                }
            }
        }
    }
}
