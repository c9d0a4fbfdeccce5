/*
 * Exposes role management through the engine's RoleService by delegating to the security-layer
 * role service. Read methods map Role objects to their names. listRoles and every mutating method
 * first call checkPermission with EDIT_SECURITY. Each mutation follows the same order: read the
 * whole role assignment list, change it in memory, write the whole list back, then publish an
 * event through EventBusHolder. The event is therefore reached only after writeRoleAssignments has
 * returned.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.engine.api.RoleService;
import com.torrotro.deployit.engine.spi.event.PrincipalRoleAssignmentCreatedEvent;
import com.torrotro.deployit.engine.spi.event.PrincipalRoleAssignmentDeletedEvent;
import com.torrotro.deployit.engine.spi.event.RoleCreatedEvent;
import com.torrotro.deployit.engine.spi.event.RoleDeletedEvent;
import com.torrotro.deployit.engine.spi.event.RoleRenamedEvent;
import com.torrotro.deployit.event.EventBusHolder;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.permission.Permission;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class RoleResource extends AbstractSecuredResource implements RoleService {

    /**
     * Fully qualified because this security-layer RoleService shares its simple name with the
     * imported interface that this class implements.
     */
    @Autowired
    private com.torrotro.deployit.security.RoleService service;

    @Override
    public List<String> list() {
        // Returns names only, in the order getRoles yields them; unlike listRoles, this method
        // makes no permission check.
        List<String> roles = new ArrayList<String>();
        for (Role role : service.getRoles()) {
            roles.add(role.getName());
        }
        return roles;
    }

    @Override
    public List<String> listMyRoles() {
        // Iterables.transform returns a lazy view, so copying it into a new ArrayList gives the
        // caller a list that no longer depends on the returned roles.
        return Lists.newArrayList(Iterables.transform(service.getRolesFor(Permissions.getAuthentication()), new Function<Role, String>() {
            @Override
            public String apply(Role input) {
                return input.getName();
            }
        }));
    }

    @Override
    public List<String> listRoles(String username) {
       // Looking up another user's roles needs EDIT_SECURITY, whereas listMyRoles only reads the
       // current authentication.
       checkPermission(Permission.EDIT_SECURITY);
       return Lists.newArrayList(Iterables.transform(service.getRolesFor(username), new Function<Role, String>() {
           @Override
           public String apply(Role input) {
               return input.getName();
           }
       }));
    }

    @Override
    public void create(String name) {
        checkPermission(Permission.EDIT_SECURITY);
        List<Role> roles = service.readRoleAssignments();
        // An existing name makes create a no-op: nothing is written and no RoleCreatedEvent is
        // published.
        for (Role role : roles) {
            if (role.getName().equals(name)) {
                //Role already exists, do nothing
                return;
            }
        }
        Role newRole = new Role(name);
        roles.add(newRole);
        service.writeRoleAssignments(roles);
        EventBusHolder.publish(new RoleCreatedEvent(name));
    }

    @Override
    public void assign(String name, String principal) {
        checkPermission(Permission.EDIT_SECURITY);
        List<Role> roles = service.readRoleAssignments();
        boolean found = false;
        // Every role with a matching name gets the principal, and the contains check keeps it from
        // being listed twice in one role.
        for (Role role : roles) {
            if (role.getName().equals(name)) {
                found = true;
                if (!role.getPrincipalsAssigned().contains(principal))
                    role.getPrincipalsAssigned().add(principal);
            }
        }
        // Assigning to an unknown role creates it; e.g. assign("deployers", "alice") with no
        // "deployers" role appends a new role holding just alice.
        if (!found) {
            final Role newRole = new Role(name);
            newRole.getPrincipalsAssigned().add(principal);
            roles.add(newRole);
        }
        service.writeRoleAssignments(roles);
        // Published even when the principal was already assigned and nothing changed.
        EventBusHolder.publish(new PrincipalRoleAssignmentCreatedEvent(principal, name));
    }

    @Override
    public void unassign(String name, String principal) {
        checkPermission(Permission.EDIT_SECURITY);
        List<Role> roles = service.readRoleAssignments();
        // Removes the principal from every role of that name; if none match, the unchanged list is
        // still written and the event still published.
        for (Role role : roles) {
            if (role.getName().equals(name)) {
                role.getPrincipalsAssigned().remove(principal);
            }
        }
        service.writeRoleAssignments(roles);
        EventBusHolder.publish(new PrincipalRoleAssignmentDeletedEvent(principal, name));
    }

    @Override
    public void rename(String name, String newName) {
        checkPermission(Permission.EDIT_SECURITY);
        List<Role> roles = service.readRoleAssignments();
        // Every role whose name matches takes newName, and the full list is rewritten even when no
        // role matched.
        for (Role role : roles) {
            if (role.getName().equals(name)) {
                role.setName(newName);
            }
        }
        service.writeRoleAssignments(roles);
        EventBusHolder.publish(new RoleRenamedEvent(name, newName));
    }

    @Override
    public void delete(String name) {
        checkPermission(Permission.EDIT_SECURITY);
        List<Role> roles = service.readRoleAssignments();
        // An explicit Iterator is needed because removing through it is the supported way to drop
        // elements mid-loop, while calling roles.remove inside a for-each can throw
        // ConcurrentModificationException.
        final Iterator<Role> iter = roles.iterator();
        while (iter.hasNext()) {
                final Role role = iter.next();
                if (role.getName().equals(name)) {
                    iter.remove();
                }
        }
        service.writeRoleAssignments(roles);
        // RoleDeletedEvent is published whether or not any role was actually removed.
        EventBusHolder.publish(new RoleDeletedEvent(name));
    }

}
