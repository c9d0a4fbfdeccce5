/*
 * Wraps role assignments for XStream, each written under its assignment alias inside one
 * assignments element.
 */
package com.torrotro.deployit.core.api.dto;

import com.google.common.collect.Lists;

import java.util.List;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

@XStreamAlias("assignments")
public class RoleAssignments {

    @XStreamImplicit
    private List<RoleAssignment> assignments;

    public RoleAssignments(List<RoleAssignment> assignments) {
        this.assignments = assignments;
    }

    public List<RoleAssignment> getAssignments() {
        // A null list gives a new empty list on each call, and additions to it are not kept.
        return assignments == null ? Lists.<RoleAssignment>newArrayList() : assignments;
    }
}
