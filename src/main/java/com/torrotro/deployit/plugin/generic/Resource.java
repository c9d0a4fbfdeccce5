/*
 * Deployable that carries the value a resource is created with on a host.
 */
package com.torrotro.deployit.plugin.generic;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployable;

@Metadata(description = "A resource to be created on a host from a value")
public class Resource extends BaseDeployable {

    /**
     * Required; the matching DeployedResource keeps its own value field alongside this one.
     */
    @Property(required = true, description = "The value the resource is created with")
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
