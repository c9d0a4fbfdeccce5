/*
 * Builds one client proxy for each of eight server service interfaces, all from the same
 * BooterConfig and under RemoteBooter.REST_ROOT. The constructor creates them all up front, and
 * the getters hand out those same instances on every call. That lets every holder of one
 * ProxiesInstance share the same proxies.
 */
package com.torrotro.deployit.cli.api;

import com.torrotro.deployit.booter.remote.BooterConfig;
import com.torrotro.deployit.booter.remote.RemoteBooter;
import com.torrotro.deployit.core.api.InternalComparisonProxy;
import com.torrotro.deployit.engine.api.ControlService;
import com.torrotro.deployit.engine.api.DeploymentService;
import com.torrotro.deployit.engine.api.InspectionService;
import com.torrotro.deployit.engine.api.PackageService;
import com.torrotro.deployit.engine.api.RepositoryService;
import com.torrotro.deployit.engine.api.ServerService;
import com.torrotro.deployit.engine.api.TaskService;

/**
 * The client proxies of the server's services that the CLI objects use, logged in as the config says.
 */
public class ProxiesInstance {

    /**
     * Each field holds the proxy of the interface it is typed as. The names differ from the
     * interfaces, e.g. discovery is the InspectionService proxy and taskRegistry the TaskService
     * proxy.
     */
    private final InternalComparisonProxy comparison;
    private final ControlService controlTask;
    private final InspectionService discovery;
    private final PackageService importablePackage;
    private final RepositoryService repository;
    private final TaskService taskRegistry;
    private final ServerService server;
    private final DeploymentService deployment;

    /**
     * A failure in any createProxy call propagates out of the constructor, so no instance with
     * only some proxies exists.
     */
    public ProxiesInstance(BooterConfig config) {
        comparison = RemoteBooter.createProxy(config, RemoteBooter.REST_ROOT, InternalComparisonProxy.class);
        controlTask = RemoteBooter.createProxy(config, RemoteBooter.REST_ROOT, ControlService.class);
        discovery = RemoteBooter.createProxy(config, RemoteBooter.REST_ROOT, InspectionService.class);
        importablePackage = RemoteBooter.createProxy(config, RemoteBooter.REST_ROOT, PackageService.class);
        repository = RemoteBooter.createProxy(config, RemoteBooter.REST_ROOT, RepositoryService.class);
        taskRegistry = RemoteBooter.createProxy(config, RemoteBooter.REST_ROOT, TaskService.class);
        server = RemoteBooter.createProxy(config, RemoteBooter.REST_ROOT, ServerService.class);
        deployment = RemoteBooter.createProxy(config, RemoteBooter.REST_ROOT, DeploymentService.class);
    }

    /**
     * Each getter returns the proxy built in the constructor; none creates a new one.
     */
    public InternalComparisonProxy getComparison() {
        return comparison;
    }

    public ControlService getControlTask() {
        return controlTask;
    }

    public InspectionService getDiscovery() {
        return discovery;
    }

    public PackageService getImportablePackage() {
        return importablePackage;
    }

    public RepositoryService getRepository() {
        return repository;
    }

    public TaskService getTaskRegistry() {
        return taskRegistry;
    }

    public ServerService getServer() {
        return server;
    }

    public DeploymentService getDeployment() {
        return deployment;
    }
}
