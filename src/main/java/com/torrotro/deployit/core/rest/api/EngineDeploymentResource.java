/*
 * Builds a deployment in stages for the engine API and turns it into a task. A prepare method
 * reads the version, environment or deployed application from the repository and wraps it in a
 * Deployment. The generate methods then append deployeds made by DeployedService through the
 * shared add helper, and validate recomputes the deployment's messages. createTask binds the
 * deployeds to freshly read deployables in new work dirs, builds a TaskSpecification through
 * DeploymentService and registers it with the Engine, returning the task id. rollback registers a
 * reverting task for one the engine still holds; most methods check a permission against the
 * environment involved.
 */
package com.torrotro.deployit.core.rest.api;

import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.deployit.checks.Checks.checkNotNull;

import com.google.common.base.Function;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.engine.api.dto.Deployment;
import com.torrotro.deployit.engine.api.dto.Deployment.DeploymentType;
import com.torrotro.deployit.engine.tasker.Engine;
import com.torrotro.deployit.engine.tasker.Task;
import com.torrotro.deployit.engine.tasker.TaskSpecification;
import com.torrotro.deployit.io.DerivedArtifactFile;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.Environment;
import com.torrotro.deployit.plugin.api.udm.Version;
import com.torrotro.deployit.plugin.api.udm.artifact.DerivedArtifact;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.repository.WorkDirFactory;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.server.api.util.IdGenerator;
import com.torrotro.deployit.service.deployment.DeployedService;
import com.torrotro.deployit.service.deployment.DeploymentService;
import com.torrotro.deployit.service.deployment.RollbackService;
import com.torrotro.deployit.service.validation.Validator;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/**
 * Deployments for the CLI, with the backend and permission checks of DeploymentResource; the deployment travels
 * with its configuration items instead of their DTOs.
 */
@Controller
public class EngineDeploymentResource extends AbstractSecuredResource implements com.torrotro.deployit.engine.api.DeploymentService {

    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private DeploymentService deploymentService;
    @Autowired
    private DeployedService deployedService;
    @Autowired
    private RollbackService rollbackService;
    @Autowired
    private Engine engine;
    @Autowired
    private Validator validator;
    @Autowired
    private WorkDirFactory workDirFactory;

    @Override
    public Deployment prepareInitial(String versionId, String environmentId) {
        // The permission is checked against the environment id before anything is read from the
        // repository.
        checkPermission(Permission.DEPLOY_INITIAL, environmentId);
        checkNotNull(versionId, "version");
        checkNotNull(environmentId, "environment");
        ConfigurationItem version = repositoryService.read(versionId);
        ConfigurationItem environment = repositoryService.read(environmentId);
        // read returns any kind of configuration item, so a wrong kind of id becomes an argument
        // error here rather than a ClassCastException at the casts below.
        checkArgument(version instanceof Version, "%s is not a Version", versionId);
        checkArgument(environment instanceof Environment, "%s is not an Environment", environmentId);
        // The application is created through its type's descriptor and is not stored; it lives
        // only in the returned Deployment until createTask.
        DeployedApplication deployedApplication = DescriptorRegistry.getDescriptor(Type.valueOf(DeployedApplication.class)).newInstance();
        deployedApplication.setVersion((Version) version);
        deployedApplication.setEnvironment((Environment) environment);
        // The id is needed because later steps and messages refer to the application by id; for
        // INITIAL, createTask uses this in-memory object and does not read it back.
        IdGenerator.generateId(deployedApplication);
        return new Deployment(DeploymentType.INITIAL, deployedApplication);
    }

    @Override
    public Deployment prepareUpdate(String versionId, String deployedApplicationId) {
        checkNotNull(versionId, "version");
        // The upgrade permission is checked against the environment of the stored application, not
        // against any id the caller supplies.
        DeployedApplication deployedApplication = readDeployedApplication(deployedApplicationId, Permission.DEPLOY_UPGRADE);
        ConfigurationItem version = repositoryService.read(versionId);
        checkArgument(version instanceof Version, "%s is not a Version", versionId);
        // This runs while deployedApplication still has its old deployeds and version; moving it
        // below the next two lines would hand the generator an empty set and the new version.
        ListMultimap<Boolean, ConfigurationItem> generated = deployedService.generateUpgradedDeployeds((Version) version, deployedApplication);
        // The upgraded deployeds travel in the Deployment's own list; createTask puts them back on
        // the application through withFiles.
        deployedApplication.setDeployeds(Sets.<Deployed>newHashSet());
        deployedApplication.setVersion((Version) version);
        return add(new Deployment(DeploymentType.UPDATE, deployedApplication), generated);
    }

    @Override
    public Deployment prepareUndeploy(String deployedApplicationId) {
        DeployedApplication deployedApplication = readDeployedApplication(deployedApplicationId, Permission.UNDEPLOY);
        // The existing deployeds are copied into the deployment for display and validation only;
        // createTask for UNDEPLOYMENT reads the stored application again and ignores this list.
        Deployment deployment = new Deployment(DeploymentType.UNDEPLOYMENT, deployedApplication);
        deployment.getDeployeds().addAll(deployedApplication.getDeployeds());
        return deployment;
    }

    /**
     * Reads, type-checks, then checks the permission against the stored application's environment,
     * so a wrong kind of id fails before any permission check.
     */
    private DeployedApplication readDeployedApplication(String id, Permission permission) {
        checkNotNull(id, "deployedApplication");
        ConfigurationItem deployedApplication = repositoryService.read(id);
        checkArgument(deployedApplication instanceof DeployedApplication, "%s is not a DeployedApplication", id);
        checkPermission(permission, ((DeployedApplication) deployedApplication).getEnvironment().getId());
        return (DeployedApplication) deployedApplication;
    }

    @Override
    public Deployment generateAllDeployeds(Deployment deployment) {
        checkNotNull(deployment, "deployment");
        DeployedApplication deployedApplication = deployment.getDeployedApplication();
        // DEPLOY_INITIAL is required here whatever the deployment type.
        checkPermission(Permission.DEPLOY_INITIAL, deployedApplication.getEnvironment().getId());
        // The generated deployeds are appended to those the deployment already holds; nothing is
        // removed, so calling this twice adds a second batch.
        return add(deployment, deployedService.generateAllDeployeds(deployedApplication.getVersion(), deployedApplication.getEnvironment()));
    }

    @Override
    public Deployment generateSelectedDeployeds(List<String> deployableIds, Deployment deployment) {
        checkNotNull(deployment, "deployment");
        DeployedApplication deployedApplication = deployment.getDeployedApplication();
        checkPermission(Permission.DEPLOY_INITIAL, deployedApplication.getEnvironment().getId());
        // An empty selection is rejected before any lookup.
        checkArgument(deployableIds.size() > 0, "Should select at least one deployable to generate a deployed");
        // Indexes the version's own deployables by id so that each requested id can be checked
        // against them; Guava's uniqueIndex throws if two deployables share an id.
        Map<String, Deployable> deployables = Maps.uniqueIndex(deployedApplication.getVersion().getDeployables(), new Function<Deployable, String>() {
            @Override
            public String apply(Deployable deployable) {
                return deployable.getId();
            }
        });
        List<ConfigurationItem> selected = Lists.newArrayList();
        for (String deployableId : deployableIds) {
            // One id outside the version rejects the whole call before anything is generated; a
            // repeated id is added to the selection twice.
            checkArgument(deployables.containsKey(deployableId), "All sources should be from same package");
            selected.add(deployables.get(deployableId));
        }
        return add(deployment, deployedService.generateSelectedDeployeds(selected, deployedApplication.getEnvironment()));
    }

    @Override
    public Deployment generateSingleDeployed(String deployableId, String containerId, Type deployedType, Deployment deployment) {
        checkNotNull(deployment, "deployment");
        Environment environment = deployment.getDeployedApplication().getEnvironment();
        checkPermission(Permission.DEPLOY_INITIAL, environment.getId());
        checkNotNull(deployableId, "deployable");
        checkNotNull(containerId, "container");
        // Deployable and container are read fresh from the repository and only type-checked; the
        // deployed type is passed through unchanged.
        ConfigurationItem deployable = repositoryService.read(deployableId);
        checkArgument(deployable instanceof Deployable, "%s should be a Deployable.", deployableId);
        ConfigurationItem container = repositoryService.read(containerId);
        checkArgument(container instanceof Container, "%s should be a Container.", containerId);
        return add(deployment, deployedService.createSelectedDeployed((Deployable) deployable, (Container) container, deployedType, environment));
    }

    /** The generated deployeds added; those under false (their deployable is missing from the package) with a message. */
    private static Deployment add(Deployment deployment, ListMultimap<Boolean, ConfigurationItem> deployeds) {
        // values() holds the deployeds under both keys, so flagged ones are still added. Example:
        // {true: [a, b], false: [c]} adds a, b and c and one message for c.
        deployment.getDeployeds().addAll(deployeds.values());
        for (ConfigurationItem deployed : deployeds.get(false)) {
            deployment.getValidations().add(new ValidationMessage(deployed.getId(), "source", "The deployable for this deployed is missing from the package."));
        }
        return deployment;
    }

    @Override
    public Deployment validate(Deployment deployment) {
        // Earlier messages are cleared first, including the missing-deployable messages that add
        // attached, so after validate only the validator's findings remain.
        deployment.getValidations().clear();
        for (ConfigurationItem deployed : deployment.getDeployeds()) {
            // Each deployed is validated against the full list, so checks that compare deployeds
            // with one another see them all.
            deployment.getValidations().addAll(validator.validate(deployed, deployment.getDeployeds()));
        }
        return deployment;
    }

    /** As DeploymentResource.deploy and undeploy; the deployables are read again with their files into the task's work dirs. */
    @Override
    public String createTask(Deployment deployment) {
        checkNotNull(deployment, "deployment");
        // Both work dirs are made before anything else so the catch below can delete them; on
        // success they are handed to the task specification and not deleted here.
        WorkDir workDir = workDirFactory.newWorkDir();
        WorkDir oldWorkDir = workDirFactory.newWorkDir();
        try {
            DeployedApplication deployedApplication = deployment.getDeployedApplication();
            TaskSpecification specification;
            if (deployment.getDeploymentType() == DeploymentType.UNDEPLOYMENT) {
                // For undeployment the stored application, read with its files into workDir, is
                // what gets undeployed; the deployment's deployeds are not used.
                DeployedApplication existing = repositoryService.read(deployedApplication.getId(), workDir);
                checkPermission(Permission.UNDEPLOY, existing.getEnvironment().getId());
                specification = deploymentService.getTaskSpecification(deploymentService.prepareUndeployment(existing), workDir, oldWorkDir);
            } else {
                // The caller's deployeds are rebound to deployables read again into workDir,
                // replacing the deployable objects that came with the deployment.
                deployedApplication.setDeployeds(withFiles(deployment.getDeployeds(), workDir));
                if (deployment.getDeploymentType() == DeploymentType.INITIAL) {
                    specification = deploymentService.getTaskSpecification(deploymentService.prepareInitialDeployment(deployedApplication), workDir, oldWorkDir);
                } else {
                    // For an upgrade the stored application is read into oldWorkDir, keeping its
                    // files apart from those of the new deployables in workDir.
                    DeployedApplication existing = repositoryService.read(deployedApplication.getId(), oldWorkDir);
                    specification = deploymentService.getTaskSpecification(deploymentService.prepareUpgradeDeployment(deployedApplication, existing), oldWorkDir, workDir);
                }
            }
            // The caller gets the id of the registered task, which the task service methods take.
            return engine.register(specification).getId();
        } catch (RuntimeException e) {
            workDir.delete();
            oldWorkDir.delete();
            throw e;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Set<Deployed> withFiles(List<ConfigurationItem> deployeds, WorkDir workDir) {
        Set<Deployed> result = Sets.newLinkedHashSet();
        for (ConfigurationItem ci : deployeds) {
            checkArgument(ci instanceof Deployed, "%s should be a Deployed", ci.getId());
            Deployed deployed = (Deployed) ci;
            // The deployable is replaced by the repository copy read into workDir, so its files
            // exist in that dir for the task.
            deployed.setDeployable((Deployable) repositoryService.read(deployed.getDeployable().getId(), workDir));
            // DerivedArtifactFile.create runs after setDeployable, so it sees the deployable just
            // read again.
            if (deployed instanceof DerivedArtifact) {
                ((DerivedArtifact) deployed).setFile(DerivedArtifactFile.create((DerivedArtifact) deployed));
            }
            result.add(deployed);
        }
        return result;
    }

    /** The task (executed or stopped) is archived or cancelled, and a task that reverts it registered (RollbackService). */
    @Override
    public String rollback(String taskId) {
        // A task id the engine does not return a task for becomes an argument error before
        // RollbackService is called.
        Task task = engine.getTask(taskId);
        checkArgument(task != null, "Could not find active task %s", taskId);
        return engine.register(rollbackService.rollback(task)).getId();
    }
}
