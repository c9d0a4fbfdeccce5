/*
 * Guard helpers that throw IncorrectArgumentException, which its annotation maps to HTTP 400, when
 * a condition fails; checkNotNull and checkTrue both delegate to checkArgument.
 */
package com.torrotro.deployit.checks;

import com.torrotro.deployit.exception.DeployitException;
import com.torrotro.deployit.exception.HttpResponseCodeResult;

/**
 * Argument checks whose failure reaches the client as a 400 with the formatted message.
 */
public class Checks {

    public static void checkArgument(boolean expression, String messageFormat, Object... args) {
        if (!expression) {
            throw new IncorrectArgumentException(messageFormat, args);
        }
    }

    public static <T> T checkNotNull(T reference, String messageFormat, Object... args) {
        checkArgument(reference != null, messageFormat, args);
        // Returns the reference, so the check can be used inline in an assignment.
        return reference;
    }

    public static void checkTrue(boolean expression, String message) {
        // The message is passed as the argument of a plain %s format rather than as the format
        // itself, so it is never read as a format.
        checkArgument(expression, "%s", message);
    }

    @SuppressWarnings("serial")
    @HttpResponseCodeResult(statusCode = 400)
    public static class IncorrectArgumentException extends DeployitException {

        public IncorrectArgumentException(String message) {
            super("%s", message);
        }

        public IncorrectArgumentException(String messageFormat, Object... args) {
            super(messageFormat, args);
        }
    }
}
