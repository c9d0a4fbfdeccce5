/*
 * Runs a named control task on a stored configuration item over REST. After a permission check,
 * the item is read from the repository and handed to the control task service. The resulting task
 * is returned as a full task DTO, with a bad-request status if it ended stopped or cancelled and
 * an ok status otherwise.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.core.api.ControlTaskProxy;
import com.torrotro.deployit.core.api.resteasy.http.tunnel.ResponseFactory;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.service.controltask.ControlTaskService;
import com.torrotro.deployit.task.Task;
import com.torrotro.deployit.task.controltask.ControlTask;

import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ControlTaskResource extends AbstractSecuredResource implements ControlTaskProxy {

    @Autowired
    private DtoWriter dtoWriter;

    @Autowired
    private RepositoryService repository;

    @Autowired
    private ControlTaskService controlTaskService;

    @Override
    public Response execute(@PathParam("task") String taskName, @PathParam("id") String id) {
        // The check comes first, so a caller without the permission causes no repository read and
        // no task.
        checkPermission(Permission.CONTROLTASK_EXECUTE);

        ConfigurationItem ci = repository.read(id);
        ControlTask controlTask = controlTaskService.execute(ci, taskName);

        // A stopped or cancelled task is cancelled and reported as a bad request, still carrying
        // the full task details.
        if (controlTask.getState() == Task.State.STOPPED || controlTask.getState() == Task.State.CANCELLED) {
            controlTask.cancel();
            return ResponseFactory.badRequest(dtoWriter.fullTaskToDto(controlTask)).build();
        }
        return ResponseFactory.ok(dtoWriter.fullTaskToDto(controlTask)).build();
    }

}
