package com.torrotro.deployit.plugin.generic;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployed;
import com.torrotro.deployit.plugin.overthere.Host;

@Metadata(description = "A resource created on a host")
public class DeployedResource extends BaseDeployed<Resource, Host> {

    @Property(required = true, description = "The value the resource is created with")
    private String value;
}
