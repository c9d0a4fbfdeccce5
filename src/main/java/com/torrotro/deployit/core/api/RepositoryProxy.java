/*
 * Declares the REST calls under /repository for creating, reading, updating, moving, renaming,
 * deleting and checking configuration items. Each answers with a Response in XML. The {id:.+}
 * template lets an id span slashes, so "Infrastructure/host1" arrives as one path parameter.
 * Create and update each come in two forms on the same path, and JAX-RS picks one by the request's
 * Content-Type.
 */
package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.api.dto.ArtifactAndData;
import com.torrotro.deployit.core.api.dto.ConfigurationItemDto;
import com.torrotro.deployit.core.api.dto.ConfigurationItemDtos;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.providers.multipart.MultipartForm;

/**
 * Configuration items in the repository, by id (e.g. "Infrastructure/host1"). An artifact with its file is sent as a
 * multipart form (see {@link ArtifactAndData}).
 */
@Path("/repository")
@Produces({"application/xml"})
public interface RepositoryProxy {

    // Chosen over the multipart create when the request is application/xml; the body holds the
    // item's type and properties.
    @POST
    @Path("ci/{id:.+}")
    @Consumes({"application/xml"})
    Response create(@PathParam("id") String id, ConfigurationItemDto configurationItemDto);

    // Taken for multipart/form-data on the same path; the artifact and its file bytes come from
    // the form parts.
    @POST
    @Path("ci/{id:.+}")
    @Consumes({"multipart/form-data"})
    Response create(@PathParam("id") String id, @MultipartForm ArtifactAndData artifactAndData);

    // The path holds no id, so each item's id comes from the body.
    @POST
    @Path("cis")
    @Consumes({"application/xml"})
    Response createMultiple(ConfigurationItemDtos configurationItems);

    @GET
    @Path("ci/{id:.+}")
    Response read(@PathParam("id") String id);

    /** newId: the whole new id, under another parent. */
    @POST
    @Path("move/{id:.+}")
    Response move(@PathParam("id") String id, @QueryParam("newId") String newId);

    // Takes a name in newName, where move takes a whole id.
    @POST
    @Path("rename/{id:.+}")
    Response rename(@PathParam("id") String id, @QueryParam("newName") String newName);

    // Same Content-Type split as create: XML here, multipart in the next method.
    @PUT
    @Path("ci/{id:.+}")
    @Consumes({"application/xml"})
    Response update(@PathParam("id") String id, ConfigurationItemDto configurationItemDto);

    @PUT
    @Path("ci/{id:.+}")
    @Consumes({"multipart/form-data"})
    Response update(@PathParam("id") String id, @MultipartForm ArtifactAndData artifactAndData);

    @DELETE
    @Path("ci/{id:.+}")
    Response delete(@PathParam("id") String id);

    // Asks by id only; the item itself is not returned here.
    @GET
    @Path("exists/{id:.+}")
    Response exists(@PathParam("id") String id);
}
