/*
 * Builds access-denied exceptions that map to HTTP 403. Both constructors are private, so
 * instances come only from the static factories.
 */
package com.torrotro.deployit.security;

import com.google.common.base.Strings;
import com.torrotro.deployit.exception.DeployitException;
import com.torrotro.deployit.exception.HttpResponseCodeResult;
import com.torrotro.deployit.security.permission.Permission;

@SuppressWarnings("serial")
@HttpResponseCodeResult(statusCode = 403)
public class PermissionDeniedException extends DeployitException {

    private PermissionDeniedException(String message) {
        // The message is passed as an argument to the format "%s", so a % inside the message is
        // not read as part of the format.
        super("%s", message);
    }

    private PermissionDeniedException(String message, Throwable cause) {
        super(cause, "%s", message);
    }

    public static PermissionDeniedException withMessage(String message) {
        return new PermissionDeniedException(message);
    }

    public static PermissionDeniedException withMessage(String message, Throwable cause) {
        return new PermissionDeniedException(message, cause);
    }

    public static PermissionDeniedException forPermission(Permission permission, String id) {
        // For id "Environments/Dev" the message ends with "permission on [Environments/Dev]". A
        // null or empty id ends it at "permission".
        String on = Strings.isNullOrEmpty(id) ? "" : " on [" + id + "]";
        return withMessage(String.format("You do not have %s permission%s", permission.getPermissionName(), on));
    }
}
