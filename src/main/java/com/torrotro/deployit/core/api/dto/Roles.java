/*
 * Wraps roles so XStream writes each one, under its role alias, directly inside one roles element.
 */
package com.torrotro.deployit.core.api.dto;

import java.util.List;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

@XStreamAlias("roles")
public class Roles {

    @XStreamImplicit
    private List<Role> roles;

    public Roles(List<Role> roles) {
        this.roles = roles;
    }
}
