/*
 * Declares three calls under /server: shutdown and gc as POSTs, getInfo as a GET, each answering
 * in XML.
 */
package com.torrotro.deployit.core.api;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

/**
 * The server's own calls.
 */
@Path("/server")
@Produces({"application/xml"})
public interface ServerProxy {

    @POST
    @Path("shutdown")
    Response shutdown();

    @GET
    @Path("info")
    Response getInfo();

    @POST
    @Path("gc")
    Response gc();
}
