package com.torrotro.deployit.engine.api;

import com.torrotro.deployit.engine.api.dto.ServerInfo;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

/**
 * The server's own calls.
 */
@Path("/engine/server")
@Produces({"application/xml"})
public interface ServerService {

    @GET
    @Path("info")
    ServerInfo getInfo();

    /** Runs the repository garbage collector. */
    @POST
    @Path("gc")
    void gc();

    /** Stops the server; for administrators. */
    @POST
    @Path("shutdown")
    void shutdown();
}
