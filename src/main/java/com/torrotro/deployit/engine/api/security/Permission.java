package com.torrotro.deployit.engine.api.security;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * A permission that can be granted: its name, its level (GLOBAL, CI or BOTH) and the root node it is limited to, if any.
 */
@XStreamAlias("permission")
public class Permission {

    @XStreamAsAttribute
    private String permissionName;

    @XStreamAsAttribute
    private String level;

    @XStreamAsAttribute
    private String root;

    public Permission(String permissionName, String level, String root) {
        this.permissionName = permissionName;
        this.level = level;
        this.root = root;
    }
}
