package com.torrotro.deployit.core.api.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * A role by id and name; a new role has no id yet.
 */
@XStreamAlias("role")
public class Role {

    @XStreamAsAttribute
    private Integer id;

    @XStreamAsAttribute
    private String name;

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
}
