/*
 * Runs discovery for the engine API in three calls: prepare wraps a configuration item in an
 * Inspection, createTask starts a discovery task for it and returns the task id, and
 * retrieveInspectionResults fetches what that task found. Each call needs the global DISCOVERY
 * permission.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.engine.api.InspectionService;
import com.torrotro.deployit.engine.api.dto.Inspection;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.service.discovery.DiscoveryService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/**
 * Discovery for the CLI as a task of the engine, checked as DiscoveryResource does.
 */
@Controller
public class InspectionResource extends AbstractSecuredResource implements InspectionService {

    @Autowired
    private DiscoveryService discoveryService;

    @Override
    public Inspection prepare(ConfigurationItem ci) {
        checkPermission(Permission.DISCOVERY);
        // Nothing is read or stored; the item is only wrapped.
        return new Inspection(ci);
    }

    @Override
    public String createTask(Inspection inspection) {
        checkPermission(Permission.DISCOVERY);
        return discoveryService.createTask(inspection.getConfigurationItem());
    }

    @Override
    public List<ConfigurationItem> retrieveInspectionResults(String taskId) {
        checkPermission(Permission.DISCOVERY);
        List<ConfigurationItem> results = discoveryService.getResults(taskId);
        // A null result is taken to mean the id is not an inspection task, and it becomes an
        // argument error.
        Checks.checkArgument(results != null, "Task %s is no inspection task", taskId);
        return results;
    }
}
