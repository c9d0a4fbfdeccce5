package com.torrotro.deployit;

import javax.ws.rs.core.Response;

import com.torrotro.deployit.core.rest.xml.ConfigurationItemReaderWriter;
import javax.ws.rs.ext.ExceptionMapper;

/**
 * Base of the exception mappers: turns the exception into a response, and drops the references
 * that the failed request left queued while its configuration items were read.
 */
public abstract class ClosingExceptionMapper<E extends Throwable> implements ExceptionMapper<E> {

    @Override
    public Response toResponse(E exception) {
        try {
            return handleException(exception);
        } finally {
            ConfigurationItemReaderWriter.clear();
        }
    }

    protected abstract Response handleException(E exception);
}
