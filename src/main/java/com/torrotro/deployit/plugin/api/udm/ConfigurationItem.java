package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.reflect.Type;

public interface ConfigurationItem {

    String getId();

    void setId(String id);

    /** The last segment of the id. */
    String getName();

    Type getType();
}
