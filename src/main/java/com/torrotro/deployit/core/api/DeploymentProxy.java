package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.api.dto.Deployment;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * Prepares a deployment step by step (deployed application, deployeds, validation) and registers its task (not started).
 */
@Path("/deployment")
@Produces({"application/xml"})
@Consumes({"application/xml"})
public interface DeploymentProxy {

    /** A new deployed application of the version in the environment, without deployeds. */
    @GET
    @Path("prepare/initial")
    Response prepareInitial(@QueryParam("version") String versionId, @QueryParam("environment") String environmentId);

    /** The deployed application moved to the version, with its deployeds upgraded. */
    @GET
    @Path("prepare/upgrade")
    Response prepareUpgrade(@QueryParam("version") String versionId, @QueryParam("deployedApplication") String deployedApplicationId);

    @POST
    @Path("generate/all")
    Response generateAllDeployeds(Deployment deployment);

    @POST
    @Path("generate/selected")
    Response generateSelectedDeployeds(@QueryParam("deployables") List<String> selectedDeployableIds, Deployment deployment);

    /** Without a deployed type the server chooses one. */
    @POST
    @Path("generate/single")
    Response generateSingleDeployed(@QueryParam("deployable") String deployableId, @QueryParam("container") String containerId,
                                    @QueryParam("deployedtype") String requestedDeployedType, Deployment deployment);

    /** 400 with the validation messages on the deployeds, when there are any. */
    @POST
    @Path("validate")
    Response validate(Deployment deployment);

    /** Registers the deployment's task; answers its full task info. */
    @POST
    @Path("deploy")
    Response deploy(Deployment deployment);

    @POST
    @Path("undeploy/{id:.+}")
    Response undeploy(@PathParam("id") String deployedApplication);
}
