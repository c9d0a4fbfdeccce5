package com.torrotro.deployit.engine.api;

import com.torrotro.deployit.engine.api.dto.Inspection;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

/**
 * Discovers the middleware starting at a configuration item, as a task.
 */
@Path("/engine/inspection")
@Produces({"application/xml"})
@Consumes({"application/xml"})
public interface InspectionService {

    @POST
    @Path("prepare")
    Inspection prepare(ConfigurationItem ci);

    /** Registers the task (not started) and returns its id. */
    @POST
    @Path("task")
    String createTask(Inspection inspection);

    /** The items the executed task found; still there after the task has been archived. */
    @GET
    @Path("retrieve/{taskid}")
    List<ConfigurationItem> retrieveInspectionResults(@PathParam("taskid") String taskId);
}
