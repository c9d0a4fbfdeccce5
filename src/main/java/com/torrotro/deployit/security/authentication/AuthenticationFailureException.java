/*
 * Signals a failed authentication as a DeployitException, with the status code 401 carried by its
 * HttpResponseCodeResult annotation. The three constructors pass a formatted message, a cause, or
 * both straight to the matching DeployitException constructor.
 */
package com.torrotro.deployit.security.authentication;

import com.torrotro.deployit.exception.DeployitException;
import com.torrotro.deployit.exception.HttpResponseCodeResult;

@SuppressWarnings("serial")
@HttpResponseCodeResult(statusCode = 401)
public class AuthenticationFailureException extends DeployitException {

    public AuthenticationFailureException(String messageFormat, Object... args) {
        super(messageFormat, args);
    }

    public AuthenticationFailureException(Throwable cause) {
        super(cause);
    }

    public AuthenticationFailureException(Throwable cause, String messageFormat, Object... args) {
        super(cause, messageFormat, args);
    }
}
