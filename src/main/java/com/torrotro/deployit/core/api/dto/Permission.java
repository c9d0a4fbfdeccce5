package com.torrotro.deployit.core.api.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * A permission as reference data: the same as the one of the metadata service.
 */
@XStreamAlias("permission")
public class Permission extends com.torrotro.deployit.engine.api.security.Permission {

    public Permission(String permissionName, String level, String rootNodeName) {
        super(permissionName, level, rootNodeName);
    }
}
