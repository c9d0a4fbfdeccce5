package com.torrotro.deployit.server.api.util;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;

/**
 * Ids of new configuration items: a child's id is its parent's id, a slash and its name.
 */
public class IdGenerator {

    public static String generateId(String parentId, String name) {
        return parentId + "/" + name;
    }

    /**
     * Sets and returns the id of a deployed (under its container, named after its deployable) or of
     * a deployed application (under its environment, named after its application).
     */
    public static String generateId(ConfigurationItem ci) {
        String id;
        if (ci instanceof Deployed) {
            Deployed<?, ?> deployed = (Deployed<?, ?>) ci;
            id = generateId(deployed.getContainer().getId(), deployed.getDeployable().getName());
        } else if (ci instanceof DeployedApplication) {
            DeployedApplication deployedApplication = (DeployedApplication) ci;
            id = generateId(deployedApplication.getEnvironment().getId(), deployedApplication.getVersion().getApplication().getName());
        } else {
            throw new IllegalArgumentException("Cannot generate an id for " + ci.getType());
        }
        ci.setId(id);
        return id;
    }
}
