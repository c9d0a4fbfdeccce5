/*
 * Serves the security REST calls: logout, permission grants per scope, role assignments, role
 * listing and permission checks. Domain objects are converted to and from DTOs by DtoWriter and
 * DtoReader, and each call answers with a JAX-RS Response built by ResponseFactory. The calls that
 * read or write grants and role assignments need EDIT_SECURITY; for getRoles, retrievePermissions
 * and logout no permission is checked in this class. The scope "global" is passed to
 * PermissionEditor as an empty string.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.collect.Multimap;
import com.torrotro.deployit.core.api.SecurityProxy;
import com.torrotro.deployit.core.api.dto.PrincipalPermissions;
import com.torrotro.deployit.core.api.dto.RoleAssignment;
import com.torrotro.deployit.core.api.dto.RoleAssignments;
import com.torrotro.deployit.core.api.dto.RolePermission;
import com.torrotro.deployit.core.api.dto.RolePermissions;
import com.torrotro.deployit.core.api.dto.Roles;
import com.torrotro.deployit.core.api.resteasy.http.tunnel.ResponseFactory;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.exception.DeployitException;
import com.torrotro.deployit.exception.HttpResponseCodeResult;
import com.torrotro.deployit.security.PermissionEditor;
import com.torrotro.deployit.security.PermissionLister;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.deployit.security.authentication.RememberMe;
import com.torrotro.deployit.security.permission.Permission;

import java.util.List;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class SecurityResource extends AbstractSecuredResource implements SecurityProxy {
    private static final Logger logger = LoggerFactory.getLogger(SecurityResource.class);

    @Autowired
    private RoleService roleService;

    @Autowired
    private PermissionEditor permissionEditor;

    @Autowired
    private PermissionLister permissionLister;

    @Autowired
    private DtoWriter dtoWriter;

    @Autowired
    private DtoReader dtoReader;

    @Override
    public Response logout() {
        // Clears the remember-me login and answers 200 with no entity.
        RememberMe.forgetMe();
        return ResponseFactory.ok().build();
    }

    @Override
    public Response getGrantedPermissions(String scope) {
        checkPermission(Permission.EDIT_SECURITY);
        // The literal "global" selects the global grants; any other scope is passed on as given.
        if (scope.equals("global")) {
            logger.debug("Requested global permissions.");
            scope = "";
        }
        // Grants come back as a multimap from role to permissions and are flattened into
        // RolePermission DTOs.
        Multimap<Role, Permission> permissions = permissionEditor.readPermissions(scope);
        List<RolePermission> rolePermissions = dtoWriter.writeRolePermissions(permissions);
        return ResponseFactory.ok(new RolePermissions(rolePermissions)).build();
    }

    @Override
    public Response writeGrantedPermissions(String scope, RolePermissions rolePermissions) {
        checkPermission(Permission.EDIT_SECURITY);
        if (scope.equals("global")) {
            logger.debug("Writing global permissions");
            scope = "";
        }
        // All roles are read so that the DTO's role entries can be resolved to Role objects.
        List<Role> roles = roleService.readRoles();
        Multimap<Role, Permission> domainObject = dtoReader.readRolePermissions(rolePermissions, roles);
        // Writes the converted grants for the scope.
        permissionEditor.editPermissions(scope, domainObject);
        return ResponseFactory.ok().build();
    }

    @Override
    public Response getRoleAssignments() {
        checkPermission(Permission.EDIT_SECURITY);
        // Roles with their assigned principals, converted to RoleAssignment DTOs; both forms are
        // logged at debug level.
        List<Role> roleAssignments = roleService.readRoleAssignments();

        logger.debug("RoleService delivered roles: {}", roleAssignments);
        List<RoleAssignment> returnRoles = dtoWriter.writeRoleAssignments(roleAssignments);
        logger.debug("Going to return the following roles: {}", returnRoles);
        return ResponseFactory.ok(new RoleAssignments(returnRoles)).build();
    }

    @Override
    public Response writeRoleAssignments(RoleAssignments roleAssignments) {
        checkPermission(Permission.EDIT_SECURITY);

        logger.debug("Got the following roles: {}", roleAssignments);
        // The DTOs are turned into Role objects and then written in one call.
        List<Role> realObjects = dtoReader.readRoleAssignments(roleAssignments);
        logger.debug("Going to write the following role assignments: {}", realObjects);
        roleService.writeRoleAssignments(realObjects);
        return ResponseFactory.ok().build();
    }

    @Override
    public Response getRoles() {
        // Lists all roles.
        List<Role> roles = roleService.readRoles();
        return ResponseFactory.ok(new Roles(dtoWriter.writeRoles(roles))).build();
    }

    @Override
    public Response hasPermission(String permissionName, String domainObjectId) {
        // The answer is the status alone: an unknown name gives 400 through
        // UnknownPermissionException, a missing permission fails in checkPermission, and 200 with
        // no entity means it is granted on the object.
        checkPermission(getPermission(permissionName), domainObjectId);
        return ResponseFactory.ok().build();
    }

    public Response retrievePermissions(String principalName) {
        // The principal's roles are looked up and the permissions they grant are listed as a
        // string multimap.
        List<Role> assignedRoles = roleService.getRolesFor(principalName);
        Multimap<String, String> permissions = permissionLister.listPermissions(assignedRoles);
        return ResponseFactory.ok(new PrincipalPermissions(principalName, permissions)).build();
    }

    private Permission getPermission(String permissionName) {
        // Permission.find returns null for a name it does not know, which becomes
        // UnknownPermissionException here.
        Permission permission = Permission.find(permissionName);
        if (permission == null) {
            throw new UnknownPermissionException(permissionName);
        }
        return permission;
    }

    /**
     * The annotation makes this exception answer with HTTP 400.
     */
    @HttpResponseCodeResult(statusCode = 400)
    public static class UnknownPermissionException extends DeployitException {
        public UnknownPermissionException(String permissionName) {
            super("Permission %s does not exist.", permissionName);
        }
    }

}
