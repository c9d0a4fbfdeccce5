package com.torrotro.deployit.core.rest.xml;

import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.xml.AbstractStepConverter;
import com.torrotro.deployit.engine.xml.XStreamProvider;

import org.springframework.stereotype.Component;

/**
 * Serialize-only converter for steps; reading is rejected.
 */
@Component
@XStreamProvider(readable = StepState.class, tagName = "step")
public class StepStateWriter
            extends AbstractStepConverter {

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        // Any inbound step element fails here rather than producing a StepState.
        throw new UnsupportedOperationException("core will not deserialize steps.");
    }

}
