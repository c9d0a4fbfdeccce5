/*
 * Converts a Guava multimap into a plain map of lists for XStream to write, with the principal
 * written as an attribute of principal-permissions.
 */
package com.torrotro.deployit.core.api.dto;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * The permissions a principal holds through its roles: CI id ("" for global) to permission names.
 */
@XStreamAlias("principal-permissions")
public class PrincipalPermissions {

    @XStreamAsAttribute
    private String principal;

    private Map<String, List<String>> permissions = Maps.newHashMap();

    public PrincipalPermissions(String principal, Multimap<String, String> permissions) {
        this.principal = principal;
        // Each grouped value collection is copied into a new list, so later changes to the
        // multimap do not reach this object.
        for (Map.Entry<String, Collection<String>> entry : permissions.asMap().entrySet()) {
            this.permissions.put(entry.getKey(), Lists.newArrayList(entry.getValue()));
        }
    }
}
