/*
 * Turns deployed applications into delta specifications and then into executable task
 * specifications. The three prepare methods start a DeltaSpecificationBuilder in initial, upgrade
 * or undeploy mode. DeploymentOperationCalculator then compares an old set of deployeds against a
 * new one, with an empty set standing for the missing side. getTaskSpecification picks a
 * description and task type from the specification's operation and asks the Planner for a plan. It
 * then attaches listeners that clean work directories, update the repository and record partial
 * commits for rollback.
 */
package com.torrotro.deployit.service.deployment;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrotro.deployit.deployment.planner.DeltaSpecificationBuilder;
import com.torrotro.deployit.deployment.planner.Plan;
import com.torrotro.deployit.deployment.planner.Planner;
import com.torrotro.deployit.engine.tasker.TaskSpecification;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.task.TaskType;
import com.torrotro.deployit.task.WorkdirCleanerTrigger;
import com.torrotro.deployit.task.step.RepositoryUpdateStep;

import java.io.StringWriter;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DeploymentService {

    private final Planner planner;

    @Autowired
    public DeploymentService(Planner planner) {
        this.planner = planner;
    }

    private static final Logger logger = LoggerFactory.getLogger(DeploymentService.class);

    /**
     * The old side is an empty set, so the calculator sees only the new application's deployeds.
     */
    public DeltaSpecification prepareInitialDeployment(DeployedApplication deployedApp) {
        DeltaSpecificationBuilder builder = DeltaSpecificationBuilder.newSpecification().initial(deployedApp);
        DeploymentOperationCalculator.calculate(builder, Sets.newHashSet(), deployedApp.getDeployeds());
        return builder.build();
    }

    /**
     * The builder takes the existing application before the new one, and the calculator likewise
     * takes existing deployeds first, then incoming.
     */
    public DeltaSpecification prepareUpgradeDeployment(DeployedApplication newDeployment, DeployedApplication existingDeployment) {
        DeltaSpecificationBuilder builder = DeltaSpecificationBuilder.newSpecification().upgrade(existingDeployment, newDeployment);
        logger.trace("Incoming Deployeds {}", newDeployment.getDeployeds());
        logger.trace("Existing Deployeds {}", existingDeployment.getDeployeds());
        DeploymentOperationCalculator.calculate(builder, existingDeployment.getDeployeds(), newDeployment.getDeployeds());
        return builder.build();
    }

    /**
     * The new side is an empty set, so the calculator sees only the deployeds being removed.
     */
    public DeltaSpecification prepareUndeployment(DeployedApplication deployedApplication) {
        DeltaSpecificationBuilder builder = DeltaSpecificationBuilder.newSpecification().undeploy(deployedApplication);
        DeploymentOperationCalculator.calculate(builder, deployedApplication.getDeployeds(), Sets.newHashSet());
        return builder.build();
    }

    /**
     * Only CREATE, DESTROY and MODIFY are handled; any other operation leaves spec null, and null
     * is returned.
     */
    public TaskSpecification getTaskSpecification(DeltaSpecification deltaSpecification, WorkDir... workdirs) {
        TaskSpecification spec = null;
        switch (deltaSpecification.getOperation()) {
            case CREATE:
                spec = getTaskSpecification("Initial deployment of " + deltaSpecification.getDeployedApplication().getId(), deltaSpecification, workdirs);
                addMetadata(spec, deltaSpecification.getDeployedApplication(), TaskType.INITIAL);
                break;
            case DESTROY:
                // An undeployment names and tags the task with the previous application, since
                // that is the one being removed.
                spec = getTaskSpecification("Undeployment of " + deltaSpecification.getPreviousDeployedApplication().getId(), deltaSpecification, workdirs);
                addMetadata(spec, deltaSpecification.getPreviousDeployedApplication(), TaskType.UNDEPLOY);
                break;
            case MODIFY:
                // The description uses the previous application's id, while the metadata below
                // comes from the new application.
                String description = "Upgrade deployment of " + deltaSpecification.getPreviousDeployedApplication().getId();
                spec = getTaskSpecification(description, deltaSpecification, workdirs);
                addMetadata(spec, deltaSpecification.getDeployedApplication(), TaskType.UPGRADE);
                break;
        }

        return spec;

    }

    /**
     * Tokens are cleared before planning, and the plan's own listeners come before the three added
     * here. The plan's checkpoints go to PartialCommitTrigger, which later lets a stopped and
     * cancelled task commit what it completed. The task is owned by the name of the current
     * authentication.
     */
    private TaskSpecification getTaskSpecification(String description, DeltaSpecification specification, WorkDir... workDirs) {
        unsetTokensForRealityPush(specification);

        Plan plan = planner.plan(specification);
        logger.info("Generated plan:\n{}", plan.writePlan(new StringWriter()));
        TaskSpecification spec = new TaskSpecification(description, Permissions.getAuthentication().getName(), getNonEmptyStepList(plan));
        spec.getListeners().addAll(plan.getListeners());

        spec.getListeners().add(new WorkdirCleanerTrigger(workDirs));
        spec.getListeners().add(new RepositoryUpdateTrigger(specification));
        spec.getListeners().add(new PartialCommitTrigger(specification, plan.getCheckpoints()));

        return spec;
    }

    private static void unsetTokensForRealityPush(DeltaSpecification specification) {
        // no need to write tokens to the repository upon TaskSpec push to Reality
        specification.getDeployedApplication().set$token(null);
        // Only deployeds that are BaseConfigurationItem instances have their token cleared; others
        // are left as they are.
        for (Delta delta : specification.getDeltas()) {
            if (delta.getDeployed() instanceof BaseConfigurationItem) {
                ((BaseConfigurationItem) delta.getDeployed()).set$token(null);
            }
        }
    }

    /**
     * Requires the application to have an environment and a version with an application set,
     * because each is dereferenced to fill the metadata.
     */
    private static void addMetadata(TaskSpecification spec, DeployedApplication deployedApp, TaskType taskType) {
        spec.getMetadata().put("environment_id", deployedApp.getEnvironment().getId());
        spec.getMetadata().put("environment", deployedApp.getEnvironment().getName());
        spec.getMetadata().put("version", deployedApp.getVersion().getName());
        spec.getMetadata().put("application", deployedApp.getVersion().getApplication().getName());
        spec.getMetadata().put("taskType", taskType.name());
    }

    /**
     * A plan without steps is replaced by a single RepositoryUpdateStep, so the task still has a
     * step to run.
     */
    private static List<Step> getNonEmptyStepList(Plan plan) {
        if (plan.getSteps().isEmpty()) {
            return Lists.<Step>newArrayList(new RepositoryUpdateStep());
        }
        return plan.getSteps();
    }

}
