/*
 * prepare reads a configuration item by id and pairs it with a control task name in a Control.
 * createTask turns such a Control into a task specification through ControlTaskService, registers
 * it with the ExecutionEngine and returns only the new task id. Both methods check
 * CONTROLTASK_EXECUTE first, before any repository access.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.engine.api.ControlService;
import com.torrotro.deployit.engine.api.dto.Control;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.service.controltask.ControlTaskService;
import com.torrotro.deployit.task.ExecutionEngine;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/**
 * Control tasks for the CLI, checked as ControlTaskResource does; the task is registered, not run.
 */
@Controller
public class ControlResource extends AbstractSecuredResource implements ControlService {

    @Autowired
    private RepositoryService repository;
    @Autowired
    private ControlTaskService controlTaskService;
    @Autowired
    private ExecutionEngine engine;

    @Override
    public Control prepare(String controlTaskName, String ciId) {
        // The permission is checked without any configuration item id, so the check can run before
        // the item is read.
        checkPermission(Permission.CONTROLTASK_EXECUTE);
        return new Control(controlTaskName, repository.read(ciId));
    }

    @Override
    public String createTask(Control control) {
        checkPermission(Permission.CONTROLTASK_EXECUTE);
        return engine.register(controlTaskService.specification(control.getConfigurationItem(), control.getControlName())).getId();
    }
}
