package com.torrotro.deployit.core.api.dto;

import java.util.Map;

import com.google.common.collect.Maps;

/**
 * An object of the repository by id, with its property values by name: a String, a collection of
 * Strings (ids for CI references) or a map of Strings.
 */
public class RepositoryObject {

    private String id;

    private Map<String, Object> values = Maps.newLinkedHashMap();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Map<String, Object> getValues() {
        return values;
    }
}
