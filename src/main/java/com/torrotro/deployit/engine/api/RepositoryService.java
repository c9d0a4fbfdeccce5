/*
 * Exposes one GET call that returns a repository item as XML.
 */
package com.torrotro.deployit.engine.api;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

/**
 * Configuration items of the repository, by id.
 */
@Path("/engine/repository")
@Produces({"application/xml"})
public interface RepositoryService {

    // The pattern .+ lets the id hold slashes, so ci/a/b reads the item with id a/b.
    @GET
    @Path("ci/{id:.+}")
    ConfigurationItem read(@PathParam("id") String id);
}
