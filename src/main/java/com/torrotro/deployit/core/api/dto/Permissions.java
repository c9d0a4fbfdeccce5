/*
 * Wraps a list of Permission objects so XStream writes each one, under its permission alias,
 * directly inside one permissions element.
 */
package com.torrotro.deployit.core.api.dto;

import java.util.List;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

@XStreamAlias("permissions")
public class Permissions {

    @XStreamImplicit
    private List<Permission> permissions;

    public Permissions(List<Permission> permissions) {
        this.permissions = permissions;
    }
}
