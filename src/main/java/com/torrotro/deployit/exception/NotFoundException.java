/*
 * A DeployitException answered with HTTP 404; both constructors format their message with
 * String.format and pass any cause on.
 */
package com.torrotro.deployit.exception;

@SuppressWarnings("serial")
@HttpResponseCodeResult(statusCode = 404)
public class NotFoundException extends DeployitException {

    public NotFoundException(Throwable cause, String messageFormat, Object... args) {
        super(cause, messageFormat, args);
    }

    public NotFoundException(String messageFormat, Object... args) {
        super(messageFormat, args);
    }
}
