/*
 * Maps a RuntimeException reaching RESTEasy to an XML-typed 500 response with Unhandled-Exception
 * and Exception-Type headers and a sanitized message body.
 */
package com.torrotro.deployit;

import com.torrotro.deployit.core.api.resteasy.http.tunnel.ResponseFactory;
import com.torrotro.deployit.exception.DeployitException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Provider
@Component
public class UnhandledExceptionMapper extends ClosingExceptionMapper<RuntimeException> implements
                                                                                                      ExceptionMapper<RuntimeException> {

    private static final Logger logger = LoggerFactory.getLogger(UnhandledExceptionMapper.class);

    @Override
    protected Response handleException(RuntimeException e) {
        logger.debug("Intercepting (possibly) unhandled exception...");
        
        // A DeployitException is handed to a new DeployitExceptionMapper, so it gets its annotated
        // status code and headers instead of the generic 500 below.
        if (e instanceof DeployitException) {
            return (new DeployitExceptionMapper()).toResponse((DeployitException) e);
        }
        
        // Only exceptions outside DeployitException reach this error log and the 500 response.
        logger.error("Unhandled Exception: {}", e);

        Response.ResponseBuilder builder = ResponseFactory.serverError().type("application/xml");
        builder.header("Unhandled-Exception", "true");
        builder.header("Exception-Type", e.getClass().getName());

        builder.entity(Sanitizer.sanitize(e.getMessage()));
        
        return builder.build();
    }

}
