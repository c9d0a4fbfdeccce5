/*
 * Serves the steps of a deployment over REST. prepareInitial or prepareUpgrade returns a
 * Deployment holding the deployed application as a DTO, and the client sends that Deployment back
 * to the generate methods, which add deployed DTOs, then to validate, which marks failing DTOs,
 * and at last to deploy, which rebuilds items from the DTOs and registers a task with the
 * ExecutionEngine. undeploy registers a task straight from a stored deployed application.
 * Repository reads go through WorkDirs, which are deleted in finally blocks when only a response
 * needs them and, on success, are handed to the task specification when a task is registered.
 */
package com.torrotro.deployit.core.rest.api;

import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.deployit.checks.Checks.checkNotNull;
import static com.torrotro.deployit.core.api.resteasy.http.tunnel.ResponseFactory.badRequest;
import static com.torrotro.deployit.core.api.resteasy.http.tunnel.ResponseFactory.ok;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.core.api.DeploymentProxy;
import com.torrotro.deployit.core.api.dto.ConfigurationItemDto;
import com.torrotro.deployit.core.api.dto.Deployment;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.engine.tasker.TaskSpecification;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.Environment;
import com.torrotro.deployit.plugin.api.udm.Version;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.repository.WorkDirFactory;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.server.api.util.IdGenerator;
import com.torrotro.deployit.service.deployment.DeployedService;
import com.torrotro.deployit.service.deployment.DeploymentService;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.deployit.service.validation.Validator;
import com.torrotro.deployit.task.ExecutionEngine;
import com.torrotro.deployit.task.Task;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/**
 * Resource for handling deployments.
 * 
 */
@Controller
public class DeploymentResource extends AbstractSecuredResource implements DeploymentProxy {

	@Autowired
	private RepositoryService repositoryService;
	@Autowired
	private DeploymentService deploymentService;
	@Autowired
	private DeployedService deployedService;
	/**
	 * dtoWriter turns items into DTOs for responses and dtoReader turns request DTOs back into
	 * items, while dtoConverter only turns registered tasks into DTOs.
	 */
	@Autowired
	private ConfigurationItemDtoWriter dtoWriter;
	@Autowired
	private ConfigurationItemDtoReader dtoReader;
	@Autowired
	private DtoWriter dtoConverter;
	@Autowired
	private ExecutionEngine engine;
	@Autowired
	private Validator validator;
	@Autowired
	private WorkDirFactory workDirFactory;

	/**
	 * Creates a new {@link Deployment} object for an {@link DeployedApplication} for a {@link Version} in
	 * an {@link Environment}.
	 * 
	 * The {@link Deployment} will only contain the toplevel {@link DeployedApplication}, not the individual
	 * {@link Deployed} objects. Recovering these requires another call to generateAllDeployeds or
	 * generateSelectedDeployeds. This call is used prior to these to generate the toplevel
	 * {@link DeployedApplication} object.
	 * 
	 * @param versionId
	 *            ID of the version to use
	 * @param environmentId
	 *            ID of the environment to use
	 */
	@Override
	public Response prepareInitial(@QueryParam("version") String versionId,
	                               @QueryParam("environment") String environmentId) {
		logger.trace("prepareInitial {}, {}", versionId, environmentId);
		// The permission is checked on the environment id as sent, before the null checks and
		// before any repository read.
		checkPermission(Permission.DEPLOY_INITIAL, environmentId);
		checkNotNull(versionId, "version");
		checkNotNull(environmentId, "environment");

		ConfigurationItem version = repositoryService.read(versionId);
		ConfigurationItem environment = repositoryService.read(environmentId);
		// The type checks follow the reads, so the id of an item of another type fails with an
		// argument error that names that id.
		checkArgument(version instanceof Version, "%s is not a Version", versionId);
		checkArgument(environment instanceof Environment, "%s is not an Environment", environmentId);
		return ok(createDeployment((Version) version,
		        (Environment) environment)).build();
	}

	/**
	 * Creates a new {@link Deployment} object for upgrading an existing {@link DeployedApplication} to a
	 * {@link Version}.
	 * 
	 * The {@link Deployment} contains the upgraded {@link DeployedApplication} together with the
	 * {@link Deployed} objects generated for the new {@link Version}.
	 * 
	 * @param versionId
	 *            ID of the version to use
	 * @param deployedApplicationId
	 *            ID of the deployedApplication to use
	 */
	@Override
	public Response prepareUpgrade(@QueryParam("version") String versionId,
	                               @QueryParam("deployedApplication") String deployedApplicationId) {
		logger.trace("prepareUpgrade {}, {}", versionId, deployedApplicationId);
		checkNotNull(versionId, "version");
		checkNotNull(deployedApplicationId, "deployedApplication");

		// Each read gets its own WorkDir, and the finally block deletes both whatever happens,
		// since only DTOs leave this method.
		WorkDir deployedApplicationWorkDir = workDirFactory.newWorkDir();
		WorkDir versionWorkDir = workDirFactory.newWorkDir();
		try {
			ConfigurationItem deployedApplication = repositoryService.read(deployedApplicationId,
			        deployedApplicationWorkDir);
			checkArgument(deployedApplication instanceof DeployedApplication, "%s is not a DeployedApplication",
			        deployedApplicationId);
			// The permission depends on the environment of the stored application, so it can only
			// be checked after that read, and the version is read only once the check passes.
			Environment environment = ((DeployedApplication) deployedApplication).getEnvironment();
			checkPermission(Permission.DEPLOY_UPGRADE, environment.getId());

			ConfigurationItem version = repositoryService.read(versionId, versionWorkDir);
			checkArgument(version instanceof Version, "%s is not a Version", versionId);

			// Generation sees the application while it still holds its old deployeds and version,
			// because the two setters below change them only afterwards.
			ListMultimap<Boolean, ConfigurationItem> generated = deployedService.generateUpgradedDeployeds(
			        (Version) version, (DeployedApplication) deployedApplication);

			// Clear the deployeds of the old application
			((DeployedApplication) deployedApplication).setDeployeds(Sets.<Deployed> newHashSet());
			// Set the new version
			((DeployedApplication) deployedApplication).setVersion((Version) version);

			// The Deployment carries the upgraded application with an empty set of deployeds, and
			// the generated deployeds travel in their own list.
			Deployment deployment = new Deployment();
			deployment.setDeployedApplication(dtoWriter.write(deployedApplication));
			// The upgrade flag steers createDeploymentTask into its upgrade branch when this
			// Deployment comes back through deploy.
			deployment.setUpgrade(true);
			deployment.setDeployeds(dtoWriter.write(generated));
			return ok(deployment).build();
		} finally {
			deployedApplicationWorkDir.delete();
			versionWorkDir.delete();
		}
	}

	/**
	 * Generate deployeds for all {@link Deployable}s of the {@link Version} on the {@link Container}s of
	 * the {@link Environment}.
	 */
	@Override
	public Response generateAllDeployeds(Deployment deployment) {
		logger.trace("generateAllDeployeds {}", deployment);
		checkNotNull(deployment, "deployment");
		// The permission is checked on the environment id from the client's Deployment, before the
		// WorkDir is made.
		checkPermission(Permission.DEPLOY_INITIAL, deployment.getEnvironment());

		WorkDir workDir = workDirFactory.newWorkDir();
		try {
			// Version and environment share one WorkDir, which the finally block deletes after the
			// DTOs are written.
			Version version = repositoryService.read(deployment.getVersion(),
			        workDir);
			Environment environment = repositoryService.read(deployment.getEnvironment(), workDir);

			ListMultimap<Boolean, ConfigurationItem> generateAllDeployeds = deployedService
			        .generateAllDeployeds(version, environment);

			// The generated DTOs are added to the Deployment the client sent, and that same
			// Deployment is returned as the response.
			deployment.addAll(dtoWriter.write(generateAllDeployeds));
			return ok(deployment).build();
		} finally {
			workDir.delete();
		}
	}

	/**
	 * Generate for the selected {@link Deployable}s of the {@link Version} on all applicable
	 * {@link Container}s of the {@link Environment}.
	 * 
	 * @param selectedDeployableIds
	 *            the ids of the {@link Deployable}s to generate deployeds for
	 * 
	 */
	@Override
	public Response generateSelectedDeployeds(@QueryParam("deployables") List<String> selectedDeployableIds,
	                                           Deployment deployment) {
		logger.trace("generateSelectedDeployeds {}, {}", selectedDeployableIds, deployment);
		checkNotNull(deployment, "deployment");
		checkPermission(Permission.DEPLOY_INITIAL, deployment.getEnvironment());
		// An empty selection is rejected before any WorkDir is created.
		checkArgument(selectedDeployableIds.size() > 0,
		        "Should select at least one deployable to generate a deployed");

		WorkDir workDir = workDirFactory.newWorkDir();
		try {
			Version sourceVersion = repositoryService.read(deployment.getVersion(),
			        workDir);
			// Indexes the version's deployables by id; Guava's uniqueIndex throws
			// IllegalArgumentException if two deployables share an id.
			Map<String, Deployable> selectedDeployablesMap = Maps.uniqueIndex(sourceVersion.getDeployables(),
			        new Function<Deployable, String>() {
				        @Override
				        public String apply(Deployable deployable) {
					        return deployable.getId();
				        }
			        });
			Environment environment = repositoryService.read(deployment.getEnvironment());

			// Check the given deployables exist
			List<ConfigurationItem> finallySelectedDeployables = Lists.newArrayList();
			// Each selected id must name a deployable of this version, and an id given twice is
			// looked up twice, so the selection [a, a] yields a list that holds a's deployable
			// twice.
			for (String deployableId : selectedDeployableIds) {
				checkArgument(selectedDeployablesMap.containsKey(deployableId),
				        "All sources should be from same package");
				finallySelectedDeployables.add(selectedDeployablesMap.get(deployableId));
			}
			ListMultimap<Boolean, ConfigurationItem> selectedDeployeds = deployedService.generateSelectedDeployeds(
			        finallySelectedDeployables, environment);

			deployment.addAll(dtoWriter.write(selectedDeployeds));

			return ok(deployment).build();
		} finally {
			workDir.delete();
		}
	}

	/**
	 * Generate a {@link Deployed} based on an {@link Deployable} and a {@link Container} For example, this is
	 * possible for explicit deployment
	 * 
	 * @param deployableId
	 *            the id of the {@link Deployable}
	 * @param containerId
	 *            the id of the {@link Container}
	 */

	@Override
	public Response generateSingleDeployed(@QueryParam("deployable") String deployableId, @QueryParam("container") String containerId,
			@QueryParam("deployedtype") String requestedDeployedType, Deployment deployment) {
		logger.debug("Creating explicit deployed for [{}] and [{}]", deployableId, containerId);
		checkNotNull(deployment, "deployment");
		// The permission is checked on the client's environment id before the deployable and
		// container ids are checked for null.
		checkPermission(Permission.DEPLOY_INITIAL, deployment.getEnvironment());
		checkNotNull(deployableId, "deployable");
		checkNotNull(containerId, "container");

		WorkDir workDir = workDirFactory.newWorkDir();

		try {
			ConfigurationItem readDeployable = repositoryService.read(deployableId);
			checkArgument(readDeployable instanceof Deployable, "%s should be a Deployable.", deployableId);

			ConfigurationItem readContainer = repositoryService.read(containerId);
			checkArgument(readContainer instanceof Container, "%s should be a Container.", containerId);
			Environment environment = repositoryService.read(deployment.getEnvironment());
			// The deployed type is optional: an absent query parameter passes null, and otherwise
			// Type.valueOf resolves the given name.
			ListMultimap<Boolean, ConfigurationItem> selection = deployedService.createSelectedDeployed((Deployable) readDeployable, (Container) readContainer,
					requestedDeployedType == null ? null : Type.valueOf(requestedDeployedType), environment);

			// As in the other generate methods, the result is added to the client's Deployment.
			deployment.addAll(dtoWriter.write(selection));

			return ok(deployment).build();
		} finally {
			workDir.delete();
		}
	}

	@Override
	public Response validate(Deployment deployment) {
		// The helper writes validation messages onto the DTOs inside this Deployment, so the same
		// object goes back either as a 400 with those messages or as a 200.
		if (!validateDeployedsWithValidator(deployment.getDeployeds())) {
			return badRequest(deployment).build();
		}
		return ok(deployment).build();
	}

	@Override
	public Response deploy(Deployment deployment) {
		logger.trace("deploy {}", deployment);
		checkNotNull(deployment, "deployment");

		// createDeploymentTask rebuilds items from the DTOs and builds the specification, and
		// registering it yields the Task whose full DTO is returned.
		Task task = engine.register(createDeploymentTask(deployment));
		return ok(dtoConverter.fullTaskToDto(task)).build();
	}

	@Override
	public Response undeploy(String deployedApplication) {
		// This WorkDir is deleted only if something throws; on success it goes into the task
		// specification together with the application read into it.
		WorkDir workDir = workDirFactory.newWorkDir();
		try {
			checkNotNull(deployedApplication, "deployedApplication");
			ConfigurationItem deployedApplicationItem = repositoryService.read(deployedApplication, workDir);
			checkArgument(deployedApplicationItem instanceof DeployedApplication, "%s is not a DeployedApplication",
			        deployedApplication);
			// The permission is checked on the environment of the stored application, so the
			// repository read has to come first.
			checkPermission(Permission.UNDEPLOY, ((DeployedApplication) deployedApplicationItem).getEnvironment()
			        .getId());

			// prepareUndeployment works on the application as it was read from the repository, and
			// the specification then takes the same WorkDir.
			Task task = engine.register(deploymentService.getTaskSpecification(
			        deploymentService.prepareUndeployment((DeployedApplication) deployedApplicationItem), workDir));
			return ok(dtoConverter.fullTaskToDto(task)).build();
		} catch (RuntimeException e) {
			workDir.delete();
			throw e;
		}
	}

	/**
	 * Creates a new deployment task based on the provided deployment descriptor, meaning a deployed
	 * application with deployeds
	 * 
	 * @param deployment
	 *            the deployment descriptor
	 * @return a new deployment task
	 */
	private TaskSpecification createDeploymentTask(Deployment deployment) {
		TaskSpecification task;
		// This WorkDir holds everything read from the client's DTOs; on success it is handed to
		// the specification and not deleted here.
		WorkDir workDir = workDirFactory.newWorkDir();
		try {
			DeployedApplication deployedApplication = dtoReader.read(deployment
					.getDeployedApplication(), workDir);
			// Create task
			if (!deployment.isUpgrade()) {
				List<ConfigurationItem> deployeds = dtoReader.read(deployment.getDeployeds(), workDir);
				// The LinkedHashSet keeps the DTO order and drops any item equal to one already
				// added, and copying the lazy view runs the Deployed type check on each item at
				// this point.
				deployedApplication.setDeployeds(Sets.<Deployed> newLinkedHashSet(toDeployeds(deployeds)));
				task = deploymentService.getTaskSpecification(deploymentService.prepareInitialDeployment(deployedApplication),
				        workDir);
			} else {
				// The stored application is read into a separate WorkDir, and the specification
				// gets both directories, with the old one first.
				WorkDir oldWorkDir = workDirFactory.newWorkDir();
				try {
					List<ConfigurationItem> deployeds = dtoReader.read(deployment.getDeployeds(), workDir);
					// The stored application is found by the id carried in the incoming DTO.
					DeployedApplication existingDeployedApplication = repositoryService.read(
					        deployment.getDeployedApplication().getId(), oldWorkDir);
					deployedApplication.setDeployeds(Sets.<Deployed> newLinkedHashSet(toDeployeds(deployeds)));
					task = deploymentService.getTaskSpecification(deploymentService.prepareUpgradeDeployment(deployedApplication,
					        existingDeployedApplication), oldWorkDir, workDir);
				} catch (RuntimeException e) {
					// A failure here deletes the old WorkDir, and the rethrow then reaches the
					// outer catch, which deletes the new WorkDir as well.
					oldWorkDir.delete();
					throw e;
				}
			}

		} catch (RuntimeException e) {
			// On failure the WorkDir is deleted before the rethrow, since no task is registered
			// with it.
			workDir.delete();
			throw e;
		}
		return task;
	}

	/**
	 * Collections2.transform returns a lazy view, so the check and the cast run each time the view
	 * is iterated, not when this method returns; a non-Deployed item fails through checkArgument,
	 * with a message naming its id, at the first iteration that reaches it.
	 */
	private Collection<Deployed> toDeployeds(Collection<ConfigurationItem> deployedItems) {
		return Collections2.transform(deployedItems, new Function<ConfigurationItem, Deployed>() {

			@Override
			public Deployed apply(ConfigurationItem input) {
				checkArgument(input instanceof Deployed, "%s should be a Deployed", input.getId());
				return (Deployed) input;
			}
		});
	}

	private boolean validateDeployedsWithValidator(List<ConfigurationItemDto> deployeds) {
		boolean result = true;
		// Reads all DTOs at once, without a WorkDir; the loop pairs items with DTOs by index, so
		// it relies on the reader returning one item per DTO in the same order.
		List<ConfigurationItem> deployedItems = dtoReader.read(deployeds);

		for (int i = 0; i < deployeds.size(); i++) {
			ConfigurationItemDto dto = deployeds.get(i);
			ConfigurationItem deployedItem = deployedItems.get(i);

			// Each item is validated against the whole list, so rules that compare deployeds with
			// one another can see all the others.
			List<ValidationMessage> errors = validator.validate(deployedItem, deployedItems);

			if (!errors.isEmpty()) {
				// A DTO is written with the errors only to take its validations, which are copied
				// onto the client's DTO, so its other fields stay as sent.
				ConfigurationItemDto configurationItemWithError = dtoWriter.write(deployedItem, errors);
				dto.setValidations(configurationItemWithError.getValidations());
				// The loop goes on after a failure, so every failing deployed gets its messages in
				// one call.
				result = false;
			}
		}
		return result;
	}

	private Deployment createDeployment(Version version, Environment environment) {
		Deployment deployment = new Deployment();
		// The new deployed application comes from the registered descriptor of the
		// DeployedApplication type rather than from a constructor.
		DeployedApplication deployedApplication = DescriptorRegistry.getDescriptor(
		        Type.valueOf(DeployedApplication.class)).newInstance();
		deployedApplication.setVersion(version);
		deployedApplication.setEnvironment(environment);
		// The id is generated only after version and environment are set on the item.
		IdGenerator.generateId(deployedApplication);
		deployment.setDeployedApplication(dtoWriter.write(deployedApplication));
		return deployment;
	}

	private static final Logger logger = LoggerFactory.getLogger(DeploymentResource.class);

}
