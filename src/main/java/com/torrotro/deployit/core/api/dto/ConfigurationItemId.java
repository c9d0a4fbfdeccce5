/*
 * References a configuration item as a ci-id element with the id and type as attributes; it has
 * getters only, so it is fixed once built.
 */
package com.torrotro.deployit.core.api.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("ci-id")
public class ConfigurationItemId {

    @XStreamAsAttribute
    private String id;

    @XStreamAsAttribute
    private String type;

    public ConfigurationItemId(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }
}
