package com.torrotro.deployit.plugin.api.udm;

@Metadata(description = "An importable package of deployables: a version of an application")
public class DeploymentPackage extends Version {

    /** The version label: the last segment of the id. */
    public String getVersion() {
        return getName();
    }
}
