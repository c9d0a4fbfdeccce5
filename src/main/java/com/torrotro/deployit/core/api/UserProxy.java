/*
 * Declares REST calls under /security/user that create, read, change the password of and delete a
 * user, each addressed by the username in the path. Create and modifyPassword also take a User as
 * XML in the body.
 */
package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.api.dto.User;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

/**
 * The users of the server, held in the repository.
 */
@Path("/security/user")
@Produces({"application/xml"})
public interface UserProxy {

    // A POST on the username path creates the user; a PUT on the same path goes to modifyPassword.
    @POST
    @Path("{username}")
    @Consumes({"application/xml"})
    Response create(@PathParam("username") String username, User user);

    @GET
    @Path("{username}")
    Response read(@PathParam("username") String username);

    @PUT
    @Path("{username}")
    @Consumes({"application/xml"})
    Response modifyPassword(@PathParam("username") String username, User user);

    @DELETE
    @Path("{username}")
    Response delete(@PathParam("username") String username);
}
