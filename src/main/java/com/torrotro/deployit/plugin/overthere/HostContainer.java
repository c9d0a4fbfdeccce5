package com.torrotro.deployit.plugin.overthere;

import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Metadata;

/**
 * A container that lives on a host; steps reach the host through it.
 */
@Metadata(virtual = true, description = "A container on a host")
public interface HostContainer extends Container {

    Host getHost();
}
