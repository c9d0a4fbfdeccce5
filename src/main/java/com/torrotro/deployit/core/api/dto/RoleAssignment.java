/*
 * Pairs a role with principal names, each written by XStream as a principal element inside
 * assignment.
 */
package com.torrotro.deployit.core.api.dto;

import com.google.common.collect.Lists;

import java.util.List;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

/**
 * A role with the principals it is assigned to.
 */
@XStreamAlias("assignment")
public class RoleAssignment {

    private Role role;

    @XStreamImplicit(itemFieldName = "principal")
    private List<String> principals;

    public RoleAssignment(Role role, List<String> principals) {
        this.role = role;
        this.principals = principals;
    }

    public Role getRole() {
        return role;
    }

    public List<String> getPrincipals() {
        // A null list yields a new empty list on each call, so callers need no null check, but
        // items added to that list are not kept.
        return principals == null ? Lists.<String>newArrayList() : principals;
    }
}
