package com.torrotro.deployit.security.permission;

/**
 * READ passes when the user holds read on the CI, resolved up its tree like every CI permission.
 * It is built while the enum is initialised, before Permission.READ is set, so READ is looked up on use.
 */
public class ReadPermissionHandler extends PermissionHandler {

    public ReadPermissionHandler() {
        super(null);
    }

    @Override
    protected Permission getPermission() {
        return Permission.READ;
    }
}
