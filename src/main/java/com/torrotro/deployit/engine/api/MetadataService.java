package com.torrotro.deployit.engine.api;

import com.torrotro.deployit.engine.api.security.Permission;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

/**
 * The type system and the permissions and orchestrators of the server.
 */
@Path("/metadata")
@Produces({"application/xml"})
public interface MetadataService {

    /** The types that are not virtual. */
    @GET
    @Path("type")
    List<Descriptor> listDescriptors();

    @GET
    @Path("type/{typeName}")
    Descriptor findDescriptor(@PathParam("typeName") Type type);

    @GET
    @Path("permissions")
    List<Permission> listPermissions();

    @GET
    @Path("orchestrators")
    List<String> listOrchestrators();
}
