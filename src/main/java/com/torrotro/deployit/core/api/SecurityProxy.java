package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.api.dto.RoleAssignments;
import com.torrotro.deployit.core.api.dto.RolePermissions;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * Roles, their assignments to principals and the permissions granted to them. A scope is "global" or a CI id.
 */
@Path("/security")
@Produces({"application/xml"})
public interface SecurityProxy {

    @POST
    @Path("logout")
    Response logout();

    @GET
    @Path("granted-permissions/{scope:.+}")
    Response getGrantedPermissions(@PathParam("scope") String scope);

    /** Replaces all permissions granted on the scope. */
    @PUT
    @Path("granted-permissions/{scope:.+}")
    @Consumes({"application/xml"})
    Response writeGrantedPermissions(@PathParam("scope") String scope, RolePermissions rolePermissions);

    @GET
    @Path("roles/assignments")
    Response getRoleAssignments();

    /** Replaces all roles and their assignments. */
    @PUT
    @Path("roles/assignments")
    @Consumes({"application/xml"})
    Response writeRoleAssignments(RoleAssignments roleAssignments);

    @GET
    @Path("roles")
    Response getRoles();

    /** 200 when the logged in user holds the permission, globally or (with an id) on the CI; 403 when not. */
    @GET
    @Path("check/{permission}")
    Response hasPermission(@PathParam("permission") String permissionName, @QueryParam("id") String domainObjectId);

    /** The permissions of the principal's roles, by CI id ("" for global ones). */
    @GET
    @Path("permissions/{principal}")
    Response retrievePermissions(@PathParam("principal") String principalName);
}
