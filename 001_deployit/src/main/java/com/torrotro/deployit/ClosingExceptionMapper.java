package com.torrotro.deployit;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

/**
 * Base of the exception mappers: turns the exception into a response.
 */
public abstract class ClosingExceptionMapper<E extends Throwable> implements ExceptionMapper<E> {

    @Override
    public Response toResponse(E exception) {
        return handleException(exception);
    }

    protected abstract Response handleException(E exception);
}
