package com.torrotro.deployit.core.api;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

/**
 * Runs a control task of a configuration item in the repository, e.g. POST /controltask/status/Infrastructure/host1.
 */
@Path("/controltask")
@Produces({"application/xml"})
public interface ControlTaskProxy {

    /** Answers when the task has ended, with the task and its steps' logs (400 when it did not execute). */
    @POST
    @Path("{task}/{id:.+}")
    Response execute(@PathParam("task") String taskName, @PathParam("id") String id);
}
