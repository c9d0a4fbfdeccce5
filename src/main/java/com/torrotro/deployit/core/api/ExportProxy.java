package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.api.resteasy.Date;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * Exports: the archived tasks with their steps (dates "yyyy-MM-dd" or "yyyy-MM-dd'T'HH:mm:ss.SSSZ"), and a deployment
 * package version as a .dar, answered as the key to get it from {@link DownloadService}.
 */
@Path("/export")
@Produces({"application/xml"})
public interface ExportProxy {

    @GET
    @Path("tasks")
    Response getFullArchivedTasks();

    @GET
    @Path("tasks/range")
    Response getFullArchivedTasksInDateRange(@QueryParam("begin") Date beginDate, @QueryParam("end") Date endDate);

    @POST
    @Path("dar/{id:.+}")
    @Produces({"text/plain"})
    Response exportDar(@PathParam("id") String versionId);
}
