/*
 * Exposes create, read, update, move, rename, delete and existence checks on repository
 * configuration items. Each changing call checks permission on the affected ids first. Create and
 * update calls turn incoming DTOs into ConfigurationItem objects with dtoReader, validate them,
 * and store them through repositoryService only when validation produced no messages. After a
 * store the item is read back from the repository and converted with dtoWriter, so the response
 * shows what was saved; a failed validation instead returns BAD_REQUEST with the submitted items
 * and their messages. Uploads with artifact data are read through a temporary WorkDir that is
 * deleted whether the call succeeds or not.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.torrotro.deployit.core.api.RepositoryProxy;
import com.torrotro.deployit.core.api.dto.ArtifactAndData;
import com.torrotro.deployit.core.api.dto.ConfigurationItemDto;
import com.torrotro.deployit.core.api.dto.ConfigurationItemDtos;
import com.torrotro.deployit.core.api.dto.RepositoryObject;
import com.torrotro.deployit.core.api.resteasy.http.tunnel.ResponseFactory;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.repository.WorkDirFactory;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.service.validation.Validator;

import java.util.Collection;
import java.util.List;

import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/**
 * {@link RepositoryProxy} implementation which does basic operations on repository
 */
@Controller
public class RepositoryResource extends AbstractSecuredResource implements RepositoryProxy {

    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private ConfigurationItemDtoReader dtoReader;
    @Autowired
    private ConfigurationItemDtoWriter dtoWriter;
    @Autowired
    private Validator validator;
    @Autowired
    private WorkDirFactory workDirFactory;

    @Override
    public Response create(String id, ConfigurationItemDto configurationItemDto) {
        checkPermission(Permission.EDIT_REPO, id);

        // The id from the path overwrites any id in the body, so the stored item has exactly the
        // id whose permission was just checked.
        configurationItemDto.setId(id);
        ConfigurationItem configurationItem = dtoReader.read(configurationItemDto);
        return createInternal(configurationItem);
    }

    @Override
    public Response create(String id, ArtifactAndData artifactAndData) {
        checkPermission(Permission.EDIT_REPO, id);

        artifactAndData.getArtifact().setId(id);
        // Artifact data is read into this temporary directory, and the finally block deletes it
        // once the create finishes or fails.
        WorkDir workDir = workDirFactory.newWorkDir();
        try {
            ConfigurationItem configurationItem = dtoReader.read(artifactAndData, workDir);
            return createInternal(configurationItem);
        } finally {
            workDir.delete();
        }
    }

    @Override
    public Response createMultiple(ConfigurationItemDtos configurationItems) {
        // Lists.transform gives a lazy view of the ids, and EDIT_REPO is checked for each id in
        // the batch before any item is read or stored.
        for (String id : Lists.transform(configurationItems.getObjects(), new Function<RepositoryObject, String>() {
            @Override
            public String apply(RepositoryObject repositoryObject) {
                return repositoryObject.getId();
            }
        })) {
            checkPermission(Permission.EDIT_REPO, id);
        }
        // The whole batch is read and validated together, so one invalid item keeps all of them
        // from being created.
        return createInternal(dtoReader.read(configurationItems));
    }

    @Override
    public Response read(String id) {
        checkPermission(Permission.READ, id);
        ConfigurationItem catalogItem = repositoryService.read(id);
        ConfigurationItemDto catalogItemDto = dtoWriter.write(catalogItem);
        return ResponseFactory.status(Response.Status.OK).entity(catalogItemDto).build();
    }

    @Override
    public Response move(String id, String newId) {
        checkPermission(Permission.EDIT_REPO, id);
        // Both the current and the target location need EDIT_REPO.
        checkPermission(Permission.EDIT_REPO, newId);
        ConfigurationItem ci = repositoryService.read(id);
        repositoryService.move(ci, newId);
        // The response comes from read, which also checks READ permission on the new id before
        // returning the moved item.
        return read(newId);
    }

    @Override
    public Response rename(@PathParam("id") String id, @QueryParam("newName") String newName) {
        checkPermission(Permission.EDIT_REPO, id);
        repositoryService.rename(id, newName);
        // The renamed id is rebuilt by replacing the last path segment, e.g. Applications/App/1.0
        // renamed to 2.0 is read back as Applications/App/2.0. An id without a slash gives
        // lastIndexOf -1, an empty prefix and newName alone.
        ConfigurationItem ci = repositoryService.read(id.substring(0, id.lastIndexOf('/') + 1) + newName);
        return ResponseFactory.ok(dtoWriter.write(ci)).build();
    }

    @Override
    public Response update(String id, ConfigurationItemDto catalogItemDto) {
        checkPermission(Permission.EDIT_REPO, id);

        catalogItemDto.setId(id);
        ConfigurationItem configurationItem = dtoReader.read(catalogItemDto);
        return updateInternal(configurationItem);
    }

    @Override
    public Response update(String id, ArtifactAndData artifactAndData) {
        checkPermission(Permission.EDIT_REPO, id);

        artifactAndData.getArtifact().setId(id);
        WorkDir workDir = workDirFactory.newWorkDir();
        try {
            ConfigurationItem configurationItem = dtoReader.read(artifactAndData, workDir);
            return updateInternal(configurationItem);
        } finally {
            workDir.delete();
        }
    }

    @Override
    public Response delete(String id) {
        // Ids that IMPORT_REMOVE applies to need that permission instead of EDIT_REPO; every other
        // id falls back to EDIT_REPO.
        if (Permission.IMPORT_REMOVE.isApplicableTo(id)) {
            checkPermission(Permission.IMPORT_REMOVE, id);
        } else {
            checkPermission(Permission.EDIT_REPO, id);
        }
        repositoryService.delete(id);
        return ResponseFactory.noContent().build();
    }

    @Override
    public Response exists(@PathParam("id") String id) {
        // Answers with a status and no body: OK when the id is present, 404 otherwise.
        if (repositoryService.exists(id)) {
            return ResponseFactory.ok().build();
        } else {
            return ResponseFactory.status(404).build();
        }
    }

    private Response createInternal(final ConfigurationItem configurationItem) {
        // A non-null result means validation failed; that error response is returned as is and
        // nothing is stored.
        Response errorResponse = validateEntityAndCreateErrorResponseIfNeeded(configurationItem);
        if (errorResponse != null) {
            return errorResponse;
        }
        repositoryService.create(configurationItem);
        return reloadEntityAndCreateSuccessResponse(configurationItem);
    }

    private Response validateEntityAndCreateErrorResponseIfNeeded(ConfigurationItem configurationItem) {
        // A single item is validated with an empty list of other entities.
        List<ValidationMessage> failingEntities = validator.validate(configurationItem, Lists.newArrayList());    // TODO add entities to use
        if (!failingEntities.isEmpty()) {
            ConfigurationItemDto responseEntity = dtoWriter.write(configurationItem, failingEntities);
            return ResponseFactory.status(Response.Status.BAD_REQUEST).entity(responseEntity).build();
        } else {
            return null;
        }
    }

    /**
     * Every item is validated with the whole batch passed as the other entities. Each item, valid
     * or not, goes into the response with its messages, so the client sees all failures at once.
     * Because validate runs before the && test, an early failure does not stop later items from
     * being validated.
     */
    private Response validateEntityAndCreateErrorResponseIfNeeded(Collection<ConfigurationItem> configurationItems) {
        ConfigurationItemDtos responseEntity = new ConfigurationItemDtos();
        boolean validationSuccessful = true;
        ConfigurationItem[] entitiesToUse = configurationItems.toArray(new ConfigurationItem[configurationItems.size()]);
        for (ConfigurationItem ci : configurationItems) {
            List<ValidationMessage> failingEntities = validator.validate(ci, entitiesToUse);
            responseEntity.add(dtoWriter.write(ci, failingEntities));
            validationSuccessful = validationSuccessful && failingEntities.isEmpty();
        }
        if (!validationSuccessful) {
            return ResponseFactory.status(Response.Status.BAD_REQUEST).entity(responseEntity).build();
        } else {
            return null;
        }
    }

    private Response reloadEntityAndCreateSuccessResponse(ConfigurationItem configurationItem) {
        // Reading back by id returns the item as stored rather than the input object, which is
        // then sent with ResponseFactory.created.
        ConfigurationItem createdConfigurationItem = repositoryService.read(configurationItem.getId());
        return ResponseFactory.created(dtoWriter.write(createdConfigurationItem)).build();
    }

    private Response createInternal(final Collection<ConfigurationItem> configurationItems) {
        Response errorResponse = validateEntityAndCreateErrorResponseIfNeeded(configurationItems);
        if (errorResponse != null) {
            return errorResponse;
        }
        // All items go to the repository in one create call, as an array.
        repositoryService.create(configurationItems.toArray(new ConfigurationItem[configurationItems.size()]));
        return reloadEntityAndCreateSuccessResponse(configurationItems);
    }

    /**
     * Each item is read back by its own id, in input order, and all are written as one DTO list.
     */
    private Response reloadEntityAndCreateSuccessResponse(Collection<ConfigurationItem> configurationItems) {
        List<ConfigurationItem> createdConfigurationItems = Lists.newArrayList();
        for (ConfigurationItem ci : configurationItems) {
            createdConfigurationItems.add(repositoryService.read(ci.getId()));
        }
        return ResponseFactory.created(dtoWriter.write(createdConfigurationItems)).build();
    }

    private Response updateInternal(final ConfigurationItem configurationItem) {
        Response errorResponse = validateEntityAndCreateErrorResponseIfNeeded(configurationItem);
        if (errorResponse != null) {
            return errorResponse;
        }
        repositoryService.update(configurationItem);
        return reloadEntityAndCreateSuccessResponse(configurationItem);
    }
}
