/*
 * Converts a DeployitException into an XML-typed REST response. The status comes from the
 * HttpResponseCodeResult annotation on the exception class and defaults to 500. Two headers flag
 * the response as a Deployit exception and name its class, and the body is the exception message
 * passed through Sanitizer.
 */
package com.torrotro.deployit;

import com.torrotro.deployit.core.api.resteasy.http.tunnel.ResponseFactory;
import com.torrotro.deployit.exception.DeployitException;
import com.torrotro.deployit.exception.HttpResponseCodeResult;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Provider
@Component
public class DeployitExceptionMapper extends ClosingExceptionMapper<DeployitException> implements
                                                                                                     ExceptionMapper<DeployitException> {

    private static final Logger logger = LoggerFactory.getLogger(DeployitExceptionMapper.class);

    @Override
    public Response handleException(DeployitException e) {
        logger.info("Intercepting DeployitException", e);

        // Read from the runtime class of the exception: a class annotated with statusCode 404
        // yields 404, while an unannotated class keeps 500.
        HttpResponseCodeResult annotation = e.getClass().getAnnotation(HttpResponseCodeResult.class);
        int statusCode = 500;
        if(annotation != null) {
            statusCode = annotation.statusCode();
        }

        Response.ResponseBuilder builder = ResponseFactory.status(statusCode).type("application/xml");
        builder.header("Deployit-Exception", "true");
        builder.header("Exception-Type", e.getClass().getName());
        Response response = builder.entity(Sanitizer.sanitize(e.getMessage())).build();
        logger.info("Returning response {}", response);
        return response;
    }

}
