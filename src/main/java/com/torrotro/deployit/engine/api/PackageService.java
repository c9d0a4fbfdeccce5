package com.torrotro.deployit.engine.api;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.io.InputStream;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

/**
 * The packages in the server's importable packages directory, and imports: from that directory or uploaded.
 * An import returns the imported version.
 */
@Path("/engine/package")
@Produces({"application/xml"})
public interface PackageService {

    @GET
    List<String> list();

    @POST
    @Path("import/{file:.+}")
    ConfigurationItem importPackage(@PathParam("file") String fileName);

    @POST
    @Path("upload/{file:.+}")
    @Consumes({"application/octet-stream"})
    ConfigurationItem upload(@PathParam("file") String fileName, InputStream data);
}
