package com.torrotro.deployit.security.permission;

import com.google.common.base.Strings;
import com.torrotro.deployit.security.PermissionEnforcer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Checks one permission for the logged in user: globally for a null or empty id, otherwise on the CI.
 * The handlers are built by the Permission enum, so they reach the Spring-built PermissionEnforcer statically.
 */
public class PermissionHandler {

    public enum Level { GLOBAL, CI, BOTH }

    private static volatile PermissionEnforcer permissionEnforcer;

    private final Permission permission;

    public PermissionHandler(Permission permission) {
        this.permission = permission;
    }

    public boolean hasPermission(String ciIdOrNull) {
        if (Strings.isNullOrEmpty(ciIdOrNull)) {
            return permissionEnforcer.hasLoggedInUserPermission(getPermission());
        }
        return permissionEnforcer.hasLoggedInUserPermission(getPermission(), ciIdOrNull);
    }

    protected Permission getPermission() {
        return permission;
    }

    /**
     * Hands the PermissionEnforcer bean to all handlers when the Spring context starts.
     */
    @Component
    public static class EnforcerRegistration {
        @Autowired
        public EnforcerRegistration(PermissionEnforcer enforcer) {
            permissionEnforcer = enforcer;
        }
    }
}
