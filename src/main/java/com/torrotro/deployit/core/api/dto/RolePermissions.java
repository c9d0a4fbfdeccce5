/*
 * Wraps role permissions for XStream, each written under its role-permission alias inside one
 * role-permissions element.
 */
package com.torrotro.deployit.core.api.dto;

import com.google.common.collect.Lists;

import java.util.List;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

@XStreamAlias("role-permissions")
public class RolePermissions {

    @XStreamImplicit
    private List<RolePermission> rolePermissions;

    public RolePermissions(List<RolePermission> rolePermissions) {
        this.rolePermissions = rolePermissions;
    }

    public List<RolePermission> getRolePermissions() {
        // A null list gives a new empty list on each call, and additions to it are not kept.
        return rolePermissions == null ? Lists.<RolePermission>newArrayList() : rolePermissions;
    }
}
