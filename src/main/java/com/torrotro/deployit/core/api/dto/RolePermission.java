/*
 * Pairs a role with permission names, each written by XStream as a permission element inside
 * role-permission.
 */
package com.torrotro.deployit.core.api.dto;

import com.google.common.collect.Lists;

import java.util.List;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

/**
 * A role with the names of the permissions granted to it.
 */
@XStreamAlias("role-permission")
public class RolePermission {

    private Role role;

    @XStreamImplicit(itemFieldName = "permission")
    private List<String> permissions;

    public RolePermission(Role role, List<String> permissions) {
        this.role = role;
        this.permissions = permissions;
    }

    public Role getRole() {
        return role;
    }

    public List<String> getPermissions() {
        // A null list gives a new empty list on each call, so callers need no null check, but
        // additions to it are lost.
        return permissions == null ? Lists.<String>newArrayList() : permissions;
    }
}
