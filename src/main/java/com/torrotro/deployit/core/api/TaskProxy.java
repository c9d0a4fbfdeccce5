package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.api.resteasy.Date;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

/**
 * The tasks of the engine, and archived ones by id. Step numbers are 1-based.
 */
@Path("/task")
@Produces({"application/xml"})
public interface TaskProxy {

    @POST
    @Path("{taskid}/start")
    Response start(@PathParam("taskid") String taskId);

    @POST
    @Path("{taskid}/cancel")
    Response cancel(@PathParam("taskid") String taskId);

    /** Stops after the running step. */
    @POST
    @Path("{taskid}/stop")
    Response stop(@PathParam("taskid") String taskId);

    /** Stops at once, interrupting the running step. */
    @POST
    @Path("{taskid}/abort")
    Response abort(@PathParam("taskid") String taskId);

    /** Moves an executed task to the archive (state DONE). */
    @POST
    @Path("{taskid}/archive")
    Response archive(@PathParam("taskid") String taskId);

    @GET
    @Path("{taskid}")
    Response getTaskInfo(@PathParam("taskid") String taskId);

    @POST
    @Path("{taskid}/assign/{owner}")
    Response assignTask(@PathParam("taskid") String taskId, @PathParam("owner") String owner);

    /** steps: comma-separated step numbers; each is skipped, or unskipped when it is skipped. */
    @POST
    @Path("{taskid}/skip/{steps}")
    Response toggleSkipSteps(@PathParam("taskid") String taskId, @PathParam("steps") String steps);

    @POST
    @Path("{taskid}/move/{stepNr}/{position}")
    Response moveStep(@PathParam("taskid") String taskId, @PathParam("stepNr") int stepNr, @PathParam("position") int position);

    /** 304 when the step has not changed since the date ("yyyy-MM-dd'T'HH:mm:ss.SSSZ"). */
    @GET
    @Path("{taskid}/step/{stepNr}")
    Response getStepInfo(@PathParam("taskid") String taskId, @PathParam("stepNr") int stepNr, @HeaderParam("If-Modified-Since") Date date);

    /** The unfinished tasks of the logged-in user. */
    @GET
    @Path("current")
    Response getUnfinishedTasks();

    /** All unfinished tasks; for administrators. */
    @GET
    @Path("current/all")
    Response getAllUnfinishedTasks();

    @GET
    @Path("{taskid}/steps")
    Response getStepsForTask(@PathParam("taskid") String taskId);
}
