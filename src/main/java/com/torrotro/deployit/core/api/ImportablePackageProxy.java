package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.api.dto.FileUpload;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.providers.multipart.MultipartForm;

/**
 * Deployment packages (.dar files or folders) to import: those in the server's importable-packages directory, one at
 * a URL (sent as the body) or an uploaded one (a multipart form, see {@link FileUpload}). An import answers the
 * imported version.
 */
@Path("/package")
@Produces({"application/xml"})
public interface ImportablePackageProxy {

    @GET
    Response list();

    @POST
    @Path("import/{file:.+}")
    Response importPackage(@PathParam("file") String filename);

    @POST
    @Path("fetch")
    Response importPackageFromUrl(String urlAsString);

    @POST
    @Path("upload/{file:.+}")
    @Consumes({"multipart/form-data"})
    Response importUploadedPackage(@PathParam("file") String filename, @MultipartForm FileUpload file);
}
