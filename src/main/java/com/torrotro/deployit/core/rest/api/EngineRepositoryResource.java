/*
 * Gives the engine API read access to single configuration items, guarded by the READ permission.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.security.permission.Permission;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/**
 * Configuration items for the CLI, read as RepositoryResource.read does.
 */
@Controller
public class EngineRepositoryResource extends AbstractSecuredResource implements com.torrotro.deployit.engine.api.RepositoryService {

    @Autowired
    private RepositoryService repositoryService;

    @Override
    public ConfigurationItem read(String id) {
        // The permission is checked against the requested id itself, and the repository is read
        // only if that check passes.
        checkPermission(Permission.READ, id);
        return repositoryService.read(id);
    }
}
