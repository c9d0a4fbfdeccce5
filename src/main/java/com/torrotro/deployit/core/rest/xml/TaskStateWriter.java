package com.torrotro.deployit.core.rest.xml;

import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.torrotro.deployit.engine.api.execution.TaskState;
import com.torrotro.deployit.engine.xml.AbstractTaskConverter;
import com.torrotro.deployit.engine.xml.XStreamProvider;

import org.springframework.stereotype.Component;

/**
 * Serialize-only converter for tasks; reading is rejected.
 */
@Component
@XStreamProvider(readable = TaskState.class, tagName = "task")
public class TaskStateWriter
            extends AbstractTaskConverter {

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        // Any inbound task element fails here rather than producing a TaskState.
        throw new UnsupportedOperationException("Core will not deserialize tasks");
    }

}
