package com.torrotro.deployit.exception;

/**
 * Base of the exceptions that reach a REST client; the status code comes from
 * {@link HttpResponseCodeResult} on the concrete class.
 */
@SuppressWarnings("serial")
public class DeployitException extends RuntimeException {

    public DeployitException(Throwable cause) {
        super(cause);
    }

    public DeployitException(String messageFormat, Object... args) {
        super(String.format(messageFormat, args));
    }

    public DeployitException(Throwable cause, String messageFormat, Object... args) {
        super(String.format(messageFormat, args), cause);
    }
}
