package com.torrotro.deployit.engine.api;

import com.torrotro.deployit.engine.api.dto.Deployment;
import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

/**
 * Prepares a deployment (initial, update or undeployment) step by step and turns it into a task (not started).
 */
@Path("/engine/deployment")
@Produces({"application/xml"})
@Consumes({"application/xml"})
public interface DeploymentService {

    /** A new deployed application of the version in the environment, without deployeds. */
    @GET
    @Path("prepare/initial")
    Deployment prepareInitial(@QueryParam("version") String versionId, @QueryParam("environment") String environmentId);

    /** The deployed application moved to the version, with its deployeds upgraded. */
    @GET
    @Path("prepare/update")
    Deployment prepareUpdate(@QueryParam("version") String versionId, @QueryParam("deployedApplication") String deployedApplicationId);

    @GET
    @Path("prepare/undeploy")
    Deployment prepareUndeploy(@QueryParam("deployedApplication") String deployedApplicationId);

    /** Adds the default deployeds of every deployable of the version to the environment's containers. */
    @POST
    @Path("generate/all")
    Deployment generateAllDeployeds(Deployment deployment);

    @POST
    @Path("generate/selected")
    Deployment generateSelectedDeployeds(@QueryParam("deployables") List<String> deployableIds, Deployment deployment);

    /** A null type lets the server choose the deployed type. */
    @POST
    @Path("generate/single")
    Deployment generateSingleDeployed(@QueryParam("deployable") String deployableId, @QueryParam("container") String containerId,
                                      @QueryParam("deployedtype") Type deployedType, Deployment deployment);

    /** The deployment with its validation messages (none when it is valid). */
    @POST
    @Path("validate")
    Deployment validate(Deployment deployment);

    /** Registers the task of the deployment and returns its id. */
    @POST
    @Path("task")
    String createTask(Deployment deployment);

    /** Cancels and archives the task and registers a task that reverts its changes; returns the new task's id. */
    @POST
    @Path("rollback/{taskid}")
    String rollback(@PathParam("taskid") String taskId);
}
