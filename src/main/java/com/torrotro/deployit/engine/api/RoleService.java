/*
 * REST calls that list, create, rename and delete roles and assign principals to them or remove
 * them, all answering in XML.
 */
package com.torrotro.deployit.engine.api;

import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

/**
 * Roles by name and the principals assigned to them.
 */
@Path("/security/role")
@Produces({"application/xml"})
public interface RoleService {

    @GET
    List<String> list();

    /** The roles of the logged in user. */
    @GET
    @Path("current")
    List<String> listMyRoles();

    // The roles assigned to the given user.
    @GET
    @Path("principal/{username}")
    List<String> listRoles(@PathParam("username") String username);

    // A PUT on the role name alone creates the role; a PUT with a principal segment assigns
    // instead.
    @PUT
    @Path("{role}")
    void create(@PathParam("role") String name);

    @PUT
    @Path("{role}/{principal}")
    void assign(@PathParam("role") String name, @PathParam("principal") String principal);

    // Same path as assign, but DELETE removes that principal from the role.
    @DELETE
    @Path("{role}/{principal}")
    void unassign(@PathParam("role") String name, @PathParam("principal") String principal);

    // The new name comes as the newName query parameter, the current one from the path.
    @POST
    @Path("{role}/rename")
    void rename(@PathParam("role") String name, @QueryParam("newName") String newName);

    @DELETE
    @Path("{role}")
    void delete(@PathParam("role") String name);
}
