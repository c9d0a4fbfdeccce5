/*
 * Wraps an engine Task whose metadata describes a deployment. The environment, its id, the
 * application and its version are read from the metadata map on each call, and an absent key gives
 * null. The static isDeployment check needs only a TaskSpecification, not a built task.
 */
package com.torrotro.deployit.task;

import com.torrotro.deployit.engine.tasker.Task;
import com.torrotro.deployit.engine.tasker.TaskSpecification;

import java.util.EnumSet;

/**
 * A task of taskType INITIAL, UPGRADE, UNDEPLOY or ROLLBACK, with the environment and application in its metadata.
 */
public class DeploymentTask extends Task {

    private static final EnumSet<TaskType> DEPLOYMENT_TYPES = EnumSet.of(TaskType.INITIAL, TaskType.UPGRADE, TaskType.UNDEPLOY, TaskType.ROLLBACK);

    public DeploymentTask(String id, TaskSpecification specification) {
        super(id, specification);
    }

    /**
     * A null taskType yields false, but a value that is not a TaskType name makes valueOf throw
     * IllegalArgumentException.
     */
    public static boolean isDeployment(TaskSpecification specification) {
        String taskType = specification.getMetadata().get("taskType");
        return taskType != null && DEPLOYMENT_TYPES.contains(TaskType.valueOf(taskType));
    }

    public String getEnvironmentId() {
        return getMetadata().get("environment_id");
    }

    public String getEnvironment() {
        return getMetadata().get("environment");
    }

    public String getApplicationName() {
        return getMetadata().get("application");
    }

    public String getApplicationVersion() {
        return getMetadata().get("version");
    }
}
