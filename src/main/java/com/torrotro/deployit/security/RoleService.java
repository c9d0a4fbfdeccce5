/*
 * Reads and writes roles and their principal assignments in a JCR repository through JcrTemplate
 * callbacks. All reads go through readRoleAssignments. It builds a role from each child of the
 * roles node and adds its principals when a same-named node exists under the assignments node.
 * getRolesFor filters that list by principals. writeRoleAssignments empties both nodes and
 * rewrites them from the given list in one session save, keeping the lastRoleId counter so new ids
 * follow the highest one seen.
 */
package com.torrotro.deployit.security;

import com.google.common.collect.Lists;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrConstants;
import com.torrotro.deployit.jcr.JcrTemplate;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

/**
 * Roles live in the repository: /$configuration/roles/&lt;id&gt; with property "name", and the principals assigned
 * to a role in /$configuration/roleAssignments/&lt;id&gt; with the multi-valued property "principals".
 * /$configuration/roles@lastRoleId is the highest id handed out, so ids of deleted roles (which may still be
 * named in securityPermissions) are never given again.
 */
@Component
public class RoleService {

    static final String NAME = "name";
    static final String PRINCIPALS = "principals";
    static final String LAST_ROLE_ID = "lastRoleId";

    private final JcrTemplate jcrTemplate;

    @Autowired
    public RoleService(JcrTemplate jcrTemplate) {
        this.jcrTemplate = jcrTemplate;
    }

    public List<Role> getRolesFor(Authentication authentication) {
        return getRolesForPrincipals(Permissions.authenticationToPrincipals(authentication));
    }

    public List<Role> getRolesFor(String username) {
        return getRolesForPrincipals(Collections.singleton(username));
    }

    /**
     * Keeps a role when at least one of its assigned principals is in the given collection; e.g.
     * principals {alice, devs} match a role assigned [devs] but not one assigned [ops]. An empty
     * collection matches no role.
     */
    private List<Role> getRolesForPrincipals(Collection<String> principals) {
        List<Role> roles = Lists.newArrayList();
        for (Role role : readRoleAssignments()) {
            if (!Collections.disjoint(role.getPrincipalsAssigned(), principals)) {
                roles.add(role);
            }
        }
        return roles;
    }

    public List<Role> getRoles() {
        return readRoles();
    }

    public List<Role> readRoles() {
        return readRoleAssignments();
    }

    public List<Role> readRoleAssignments() {
        return jcrTemplate.execute(new JcrCallback<List<Role>>() {
            @Override
            public List<Role> doInJcr(Session session) throws RepositoryException {
                Node assignments = session.getNode(JcrConstants.ROLE_ASSIGNMENTS_NODE_ID);
                List<Role> roles = Lists.newArrayList();
                // Each child's node name is parsed as the role id, and the same name is used to
                // find its assignments node.
                for (NodeIterator it = session.getNode(JcrConstants.ROLES_NODE_ID).getNodes(); it.hasNext(); ) {
                    Node node = it.nextNode();
                    Role role = new Role(Integer.valueOf(node.getName()), node.getProperty(NAME).getString());
                    // A role with no assignments node keeps an empty principal list.
                    if (assignments.hasNode(node.getName())) {
                        for (Value principal : assignments.getNode(node.getName()).getProperty(PRINCIPALS).getValues()) {
                            role.getPrincipalsAssigned().add(principal.getString());
                        }
                    }
                    roles.add(role);
                }
                return roles;
            }
        });
    }

    /**
     * Replaces all stored roles and assignments by the given ones. A role without an id gets the next free id.
     */
    public void writeRoleAssignments(final List<Role> roles) {
        jcrTemplate.execute(new JcrCallback<Object>() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {
                Node rolesNode = session.getNode(JcrConstants.ROLES_NODE_ID);
                Node assignments = session.getNode(JcrConstants.ROLE_ASSIGNMENTS_NODE_ID);
                // Starts from the stored counter, or 0 when it is absent, then raises it to the
                // highest id in the given roles. Example: stored 5, roles with ids 3 and 7 and one
                // without an id: lastId becomes 7, the new role gets 8, and 8 is stored.
                long lastId = rolesNode.hasProperty(LAST_ROLE_ID) ? rolesNode.getProperty(LAST_ROLE_ID).getLong() : 0;
                for (Role role : roles) {
                    if (role.getId() != null) {
                        lastId = Math.max(lastId, role.getId());
                    }
                }
                // Both trees are emptied first, so any stored role missing from the list is
                // dropped together with its assignments; removals and additions are persisted
                // together by the save below.
                removeChildren(rolesNode);
                removeChildren(assignments);
                for (Role role : roles) {
                    // Only roles without an id advance the counter; a role that has an id is
                    // written under that id unchanged.
                    String id = String.valueOf(role.getId() != null ? role.getId() : ++lastId);
                    rolesNode.addNode(id).setProperty(NAME, role.getName());
                    // Every written role gets an assignments node, with an empty array when it has
                    // no principals, so a later read finds one for each role.
                    assignments.addNode(id).setProperty(PRINCIPALS, role.getPrincipalsAssigned().toArray(new String[0]));
                }
                rolesNode.setProperty(LAST_ROLE_ID, lastId);
                session.save();
                return null;
            }
        });
    }

    private static void removeChildren(Node node) throws RepositoryException {
        for (NodeIterator it = node.getNodes(); it.hasNext(); ) {
            it.nextNode().remove();
        }
    }
}
