/*
 * A container that lives on a host and exposes that host through HostContainer.
 */
package com.torrotro.deployit.plugin.generic;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseContainer;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.deployit.plugin.overthere.HostContainer;

@Metadata(description = "A container on a host, e.g. found by inspecting the host")
public class Container extends BaseContainer implements HostContainer {

    /**
     * Containment ties this container to its host, so it is stored under that host; getHost
     * returns it as is.
     */
    @Property(asContainment = true, required = true, description = "The host the container is on")
    private Host host;

    @Override
    public Host getHost() {
        return host;
    }
}
