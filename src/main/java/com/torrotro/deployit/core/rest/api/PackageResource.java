/*
 * Imports packages for the engine API and returns the imported application version as a
 * configuration item read back from the repository. Named packages go through
 * ImportablePackageResource, uploaded streams straight to ImporterService.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.core.api.dto.RepositoryObject;
import com.torrotro.deployit.engine.api.PackageService;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.service.importer.ImporterService;
import com.torrotro.deployit.service.importer.source.InputStreamSource;

import java.io.InputStream;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/**
 * Importable packages for the CLI, through ImportablePackageResource's import and the importer (which checks the
 * import permissions).
 */
@Controller
public class PackageResource implements PackageService {

    @Autowired
    private ImportablePackageResource importablePackageResource;
    @Autowired
    private ImporterService importerService;
    @Autowired
    private RepositoryService repositoryService;

    @Override
    public List<String> list() {
        // Lists the packages the importer can see for importPackage.
        return importerService.listPackages();
    }

    @Override
    public ConfigurationItem importPackage(String fileName) {
        // The import returns a JAX-RS Response whose entity is a RepositoryObject; only its id is
        // used, and the item is read from the repository again.
        return repositoryService.read(((RepositoryObject) importablePackageResource.importPackage(fileName).getEntity()).getId());
    }

    @Override
    public ConfigurationItem upload(String fileName, InputStream data) {
        // The stream is wrapped with its file name as an import source; the importer returns the
        // new id, which is read back.
        return repositoryService.read(importerService.importPackage(new InputStreamSource(fileName, data)));
    }
}
