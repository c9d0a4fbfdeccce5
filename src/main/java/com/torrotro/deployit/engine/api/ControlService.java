package com.torrotro.deployit.engine.api;

import com.torrotro.deployit.engine.api.dto.Control;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

/**
 * Runs a control task of a configuration item (a method of its type that returns steps) as a task.
 */
@Path("/engine/control")
@Produces({"application/xml"})
@Consumes({"application/xml"})
public interface ControlService {

    @GET
    @Path("prepare/{controltask}/{id:.+}")
    Control prepare(@PathParam("controltask") String controlTaskName, @PathParam("id") String ciId);

    /** Registers the task (not started) and returns its id. */
    @POST
    @Path("task")
    String createTask(Control control);
}
