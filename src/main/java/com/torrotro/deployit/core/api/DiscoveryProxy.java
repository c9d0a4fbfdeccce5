package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.api.dto.ConfigurationItemDto;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

/**
 * Inspects the configuration item sent (its inspection properties filled in) and answers it, with its inspected
 * properties, followed by the items discovered.
 */
@Path("/discovery")
@Produces({"application/xml"})
@Consumes({"application/xml"})
public interface DiscoveryProxy {

    @POST
    Response discover(ConfigurationItemDto host);
}
