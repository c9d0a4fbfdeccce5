/*
 * Hooks into server-side body reading: the normal reader builds the body, then a static
 * post-processing call runs before the body is handed on.
 */
package com.torrotro.deployit.core.rest.xml;

import java.io.IOException;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.ext.Provider;

import org.jboss.resteasy.annotations.interception.ServerInterceptor;
import org.jboss.resteasy.spi.interception.MessageBodyReaderContext;
import org.jboss.resteasy.spi.interception.MessageBodyReaderInterceptor;
import org.springframework.stereotype.Component;

/**
 * Once a request body is read, sets the references between the configuration items read from it.
 */
@Provider
@ServerInterceptor
@Component
public class ReferenceResolvingReaderInterceptor implements MessageBodyReaderInterceptor {

    @Override
    public Object read(MessageBodyReaderContext context) throws IOException, WebApplicationException {
        Object body = context.proceed();
        // Runs only after proceed() returns, so the body is fully read first; an exception from
        // proceed() skips this call.
        ConfigurationItemReaderWriter.postProcess();
        return body;
    }
}
