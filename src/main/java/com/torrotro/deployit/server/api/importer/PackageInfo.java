package com.torrotro.deployit.server.api.importer;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.server.api.util.IdGenerator;

/**
 * The application name and version of a package to import. The name is relative to the
 * Applications root and may hold folders, e.g. "Folder/PetClinic".
 */
public class PackageInfo {

    private final ImportSource source;
    private String applicationName;
    private String applicationVersion;

    public PackageInfo(ImportSource source) {
        this.source = source;
    }

    public ImportSource getSource() {
        return source;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    public String getApplicationId() {
        return IdGenerator.generateId(Metadata.ConfigurationItemRoot.APPLICATIONS.getRootNodeName(), applicationName);
    }
}
