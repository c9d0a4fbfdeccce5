/*
 * Gates resource actions on a Permission by asking its handler, either throwing
 * PermissionDeniedException or returning the result as a boolean.
 */
package com.torrotro.deployit.core.rest.secured;

import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.permission.Permission;

public abstract class AbstractSecuredResource {

    protected void checkPermission(Permission permission) {
        checkPermission(permission, null);
    }

    protected void checkPermission(Permission permission, String resourceId) {
        if (!permission.getPermissionHandler().hasPermission(resourceId)) {
            throw PermissionDeniedException.forPermission(permission, resourceId);
        }
    }

    /**
     * Same null-resource check as the one-argument checkPermission, but reports the outcome
     * instead of throwing.
     */
    protected boolean hasPermission(Permission permission){
        return permission.getPermissionHandler().hasPermission(null);
    }
}
