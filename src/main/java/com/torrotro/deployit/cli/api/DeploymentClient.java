/*
 * Exposes deployment operations to CLI scripts under the name "deployment", forwarding each call
 * to a DeploymentService and a TaskService taken from the proxies. The prepare and generate
 * methods take or return a Deployment, so a script can pass one call's result into the next before
 * validating it. deploy and undeploy turn a Deployment into a server-side task and return its
 * steps wrapped in FullTaskInfo, while rollbackTask and createTask return task ids. The help
 * annotations describe each method and parameter for the CLI help output.
 */
package com.torrotro.deployit.cli.api;

import com.torrotro.deployit.cli.CliObject;
import com.torrotro.deployit.cli.api.legacy.FullTaskInfo;
import com.torrotro.deployit.cli.help.ClassHelp;
import com.torrotro.deployit.cli.help.MethodHelp;
import com.torrotro.deployit.cli.help.ParameterHelp;
import com.torrotro.deployit.engine.api.DeploymentService;
import com.torrotro.deployit.engine.api.TaskService;
import com.torrotro.deployit.engine.api.dto.Deployment;

import java.util.List;

@CliObject(name = "deployment")
@ClassHelp(description = "Perform tasks related to setting up deployments")
public class DeploymentClient extends DocumentedObject {
	/**
	 * Both services stay null when the no-argument constructor is used, and any method called on
	 * such an instance then throws NullPointerException.
	 */
	private final DeploymentService deploymentService;
	private final TaskService taskService;

	public DeploymentClient() {
		deploymentService = null;
		taskService = null;
	}

	/**
	 * This is the constructor Cli looks up with getConstructor(ProxiesInstance) when registering
	 * CliObject types.
	 */
	public DeploymentClient(ProxiesInstance proxies) {
		deploymentService = proxies.getDeployment();
		taskService = proxies.getTaskRegistry();
	}

	@MethodHelp(description = "Prepare an initial deployment of a version to an environment", parameters = { @ParameterHelp(name = "version", description = "The source deployment package that is to be deployed"),
			@ParameterHelp(name = "environment", description = "The environment that you want to deploy to") }, returns = "A deployment that can be edited further")
	public Deployment prepareInitial(String version, String environment) {
		return deploymentService.prepareInitial(version, environment);
	}

	@MethodHelp(description = "Prepare an upgrade deployment of an existing deployed application", parameters = { @ParameterHelp(name = "version", description = "The source deployment package that is to be deployed"),
			@ParameterHelp(name = "deployedApplication", description = "The deployed application that should be upgraded") }, returns = "A deployment that can be edited further, with the deployed configuration items upgraded")
	public Deployment prepareUpgrade(String version, String deployedApplication) {
		// The script-facing name prepareUpgrade maps onto the service's prepareUpdate.
		return deploymentService.prepareUpdate(version, deployedApplication);
	}

	@MethodHelp(description = "Generate all default deployed configuration items for deployment", parameters = @ParameterHelp(name = "deployment", description = "The deployment to generate all the deployed configuration items for"), returns = "The deployment updated with all the generated deployed configuration items")
	public Deployment generateAllDeployeds(Deployment deployment) {
		return deploymentService.generateAllDeployeds(deployment);
	}

	@MethodHelp(description = "Generate default deployed configuration items for only the passed in deployables.", parameters = {
			@ParameterHelp(name = "deployables", description = "The list of a deployable ids"),
			@ParameterHelp(name = "deployment", description = "The deployment to generate the deployed configuration items for") }, returns = "The deployment updated with all the generated deployed configuration items")
	public Deployment generateSelectedDeployeds(List<String> deployables, Deployment deployment) {
		return deploymentService.generateSelectedDeployeds(deployables, deployment);
	}

	@MethodHelp(description = "Generate default deployed configuration item for the deployable to the container", parameters = { @ParameterHelp(name = "deployable", description = "The deployable to deploy"),
			@ParameterHelp(name = "container", description = "The container to deploy to"),
			@ParameterHelp(name = "deployment", description = "The deployment to generate the deployed configuration item for") }, returns = "The deployment updated with the generated deployed configuration item")
	public Deployment generateSingleDeployed(String deployable, String container, Deployment deployment) {
		// Passes null as the deployed type; the four-argument overload below is the one that
		// supplies an explicit type.
		return deploymentService.generateSingleDeployed(deployable, container, null, deployment);
	}

	@MethodHelp(description = "Generate default deployed configuration item for the deployable to the container of the specified type", parameters = {
			@ParameterHelp(name = "deployable", description = "The deployable to deploy"), @ParameterHelp(name = "container", description = "The container to deploy to"),
			@ParameterHelp(name = "type", description = "The type of the deployed configuration item to generate"),
			@ParameterHelp(name = "deployment", description = "The deployment to generate the deployed configuration item for") }, returns =
			"The deployment updated with the generated deployed configuration item")
	public Deployment generateSingleDeployed(String deployable, String container, String type, Deployment deployment) {
		// The type name string is converted with ObjectFactory.toType before it reaches the
		// service.
		return deploymentService.generateSingleDeployed(deployable, container, ObjectFactory.toType(type), deployment);
	}

	@MethodHelp(description = "Validate the deployment that you want to perform", parameters = @ParameterHelp(name = "deployment", description = "The deployment to validate"), returns =
			"The validated deployment with added validation messages")
	public Deployment validate(Deployment deployment) {
		return deploymentService.validate(deployment);
	}

	@MethodHelp(description = "Prepare the deployment, readying it for execution", parameters = @ParameterHelp(name = "deployment", description = "The deployment to perform"), returns =
			"The task information needed to start the deployment")
	public FullTaskInfo deploy(Deployment deployment) {
		// Only creates the task and fetches its steps; nothing here starts execution.
		final String taskId = deploymentService.createTask(deployment);
		return new FullTaskInfo(taskService.getSteps(taskId));
	}

	@MethodHelp(description = "Undeploy the deployed application", parameters = @ParameterHelp(name = "deployedApplication", description = "The deployed application to undeploy"), returns =
			"The task information needed to start the undeployment")
	public FullTaskInfo undeploy(String deployedApplication) {
		// Undeployment is first prepared as a Deployment, then follows the same create-task and
		// get-steps path as deploy.
		final Deployment deployment = deploymentService.prepareUndeploy(deployedApplication);
		final String taskId = deploymentService.createTask(deployment);
		return new FullTaskInfo(taskService.getSteps(taskId));
	}

	@MethodHelp(description = "Rollback a deployment task. The specified task will be canceled and archived and a new rollback task will be created that reverts all changes of the specified deployment task",
			parameters = @ParameterHelp(name = "taskId", description = "The id of the deployment task to rollback"),
			returns = "The task id of the created rollback task")
	public String rollbackTask(String taskId) {
		// Returns the id of the newly created rollback task, not the id that was passed in.
		return deploymentService.rollback(taskId);
	}

	/**
	 * Unlike deploy, returns only the new task id without fetching steps, and carries no
	 * MethodHelp annotation.
	 */
	public String createTask(Deployment deployment) {
		return deploymentService.createTask(deployment);
	}
}
