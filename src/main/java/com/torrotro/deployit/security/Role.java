/*
 * Holds one role as an optional integer id, a changeable name and a changeable list of assigned
 * principal names.
 */
package com.torrotro.deployit.security;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * A role with its id (null until first written) and the principals assigned to it. Equal by id and name.
 */
public class Role {

    private final Integer id;
    private String name;
    /**
     * Starts empty and is handed out as is by getPrincipalsAssigned, so callers fill it by adding
     * to the returned list.
     */
    private final List<String> principalsAssigned = Lists.newArrayList();

    public Role(String name) {
        this(null, name);
    }

    public Role(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getPrincipalsAssigned() {
        return principalsAssigned;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Role)) {
            return false;
        }
        Role other = (Role) o;
        // Principals play no part, so two roles with the same id and name are equal and hash alike
        // even when their assignments differ.
        return Objects.equal(id, other.id) && Objects.equal(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id, name);
    }

    @Override
    public String toString() {
        return "Role[" + id + ", " + name + ", " + principalsAssigned + "]";
    }
}
