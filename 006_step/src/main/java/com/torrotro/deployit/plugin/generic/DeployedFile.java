package com.torrotro.deployit.plugin.generic;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployed;
import com.torrotro.deployit.plugin.overthere.Host;

@Metadata(description = "A file copied to a host")
public class DeployedFile extends BaseDeployed<File, Host> {
}
