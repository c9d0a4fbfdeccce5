package com.torrotro.deployit.core.api;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

/**
 * The configuration item types, permissions and orchestrators the server knows.
 */
@Path("/referencedata")
@Produces({"application/xml"})
public interface ReferenceDataProxy {

    /** The types that are not virtual. */
    @GET
    @Path("descriptors")
    Response list();

    @GET
    @Path("descriptor/{type}")
    Response find(@PathParam("type") String type);

    @GET
    @Path("permissions")
    Response permissionList();

    @GET
    @Path("orchestrators")
    Response orchestrators();
}
