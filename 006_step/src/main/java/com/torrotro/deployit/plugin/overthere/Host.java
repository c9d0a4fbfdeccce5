package com.torrotro.deployit.plugin.overthere;

import java.io.File;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.base.BaseContainer;
import com.torrotro.overthere.OperatingSystemFamily;
import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.local.LocalConnection;

/**
 * A host, reached through a local connection: this machine, with its operating system.
 */
@Metadata(root = Metadata.ConfigurationItemRoot.INFRASTRUCTURE, description = "A host, reached through a local connection")
public class Host extends BaseContainer implements HostContainer {

    @Override
    public Host getHost() {
        return this;
    }

    public OverthereConnection getConnection() {
        return LocalConnection.getLocalConnection();
    }

    public OperatingSystemFamily getOs() {
        return File.separatorChar == '\\' ? OperatingSystemFamily.WINDOWS : OperatingSystemFamily.UNIX;
    }

    @Override
    public String toString() {
        return getId();
    }
}
