/*
 * Builds a new application and a deployment package from a PackageInfo and collects the
 * deployables added during an import. The package id is the application id, a slash and the
 * version; e.g. application id X and version 1.0 give X/1.0.
 */
package com.torrotro.deployit.server.api.importer;

import com.torrotro.deployit.plugin.api.udm.Application;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.DeploymentPackage;
import com.torrotro.deployit.plugin.api.udm.Version;
import com.torrotro.deployit.server.api.util.IdGenerator;

import java.util.Collection;

/**
 * The items an import creates: the application, its version (a deployment package) and the
 * version's deployables.
 */
public class ImportedPackage {

    private final Application application = new Application();
    private final DeploymentPackage version = new DeploymentPackage();

    public ImportedPackage(PackageInfo packageInfo) {
        application.setId(packageInfo.getApplicationId());
        version.setId(IdGenerator.generateId(application.getId(), packageInfo.getApplicationVersion()));
        // Links the package to the same Application instance that getApplication returns.
        version.setApplication(application);
    }

    public Application getApplication() {
        return application;
    }

    public Version getVersion() {
        return version;
    }

    public Collection<Deployable> getDeployables() {
        return version.getDeployables();
    }

    /**
     * Adds to the package's own deployables collection, which getDeployables returns as is.
     */
    public void addDeployable(Deployable deployable) {
        version.getDeployables().add(deployable);
    }
}
