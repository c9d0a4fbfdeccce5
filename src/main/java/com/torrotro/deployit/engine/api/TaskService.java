package com.torrotro.deployit.engine.api;

import com.torrotro.deployit.engine.api.execution.TaskState;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

/**
 * The tasks of the engine, as the CLI drives them. Step numbers are 1-based.
 */
@Path("/engine/task")
@Produces({"application/xml"})
public interface TaskService {

    @POST
    @Path("{taskid}/start")
    void start(@PathParam("taskid") String taskId);

    /** Stops after the running step. */
    @POST
    @Path("{taskid}/stop")
    void stop(@PathParam("taskid") String taskId);

    /** Stops at once, interrupting the running step. */
    @POST
    @Path("{taskid}/abort")
    void abort(@PathParam("taskid") String taskId);

    @POST
    @Path("{taskid}/cancel")
    void cancel(@PathParam("taskid") String taskId);

    /** Moves an executed task to the archive (state DONE). */
    @POST
    @Path("{taskid}/archive")
    void archive(@PathParam("taskid") String taskId);

    /** A registered task, or else an archived one. */
    @GET
    @Path("{taskid}")
    TaskState getTask(@PathParam("taskid") String taskId);

    @GET
    @Path("{taskid}/steps")
    TaskWithSteps getSteps(@PathParam("taskid") String taskId);

    @POST
    @Path("{taskid}/skip")
    void skip(@PathParam("taskid") String taskId, @QueryParam("step") List<Integer> stepIds);

    @POST
    @Path("{taskid}/unskip")
    void unskip(@PathParam("taskid") String taskId, @QueryParam("step") List<Integer> stepIds);

    @POST
    @Path("{taskid}/assign/{owner}")
    void assign(@PathParam("taskid") String taskId, @PathParam("owner") String owner);

    /** The unfinished tasks of the logged-in user. */
    @GET
    @Path("current")
    List<TaskState> getMyCurrentTasks();

    /** All unfinished tasks; for administrators. */
    @GET
    @Path("current/all")
    List<TaskState> getAllCurrentTasks();
}
