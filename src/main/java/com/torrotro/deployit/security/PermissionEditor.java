/*
 * Translates between a role-to-permission multimap and the string map stored on a securable node.
 * A read loads all roles first, to turn stored role ids back into Role objects, then reads the map
 * in a JCR session. A write inverts the multimap into permission name to comma-joined role ids,
 * then stores and saves it. Both resolve the scope to a node the same way, through scopeNode.
 */
package com.torrotro.deployit.security;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrConstants;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.jcr.JcrUtils;
import com.torrotro.deployit.security.permission.Permission;

import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Reads and writes the permissions granted on one scope: "" or "global" for the global security node, otherwise a
 * CI id. Only what is set on that node itself is read or written.
 */
@Component
public class PermissionEditor {

    private final JcrTemplate jcrTemplate;
    private final RoleService roleService;

    @Autowired
    public PermissionEditor(JcrTemplate jcrTemplate, RoleService roleService) {
        this.jcrTemplate = jcrTemplate;
        this.roleService = roleService;
    }

    public Multimap<Role, Permission> readPermissions(final String scope) {
        // The roles are loaded before the JCR callback runs, so the callback only does lookups by
        // id.
        final Map<Integer, Role> rolesById = Maps.newHashMap();
        for (Role role : roleService.readRoles()) {
            rolesById.put(role.getId(), role);
        }
        return jcrTemplate.execute(new JcrCallback<Multimap<Role, Permission>>() {
            @Override
            public Multimap<Role, Permission> doInJcr(Session session) throws RepositoryException {
                Multimap<Role, Permission> result = HashMultimap.create();
                for (Map.Entry<String, String> entry : Permissions.readPermissionMap(scopeNode(session, scope)).entrySet()) {
                    // Spaces and empty pieces are skipped, e.g. "3, 7" gives 3 and 7.
                    for (Integer roleId : Permissions.splitRoles(entry.getValue())) {
                        // Ids of deleted roles may remain in the map; they are not shown.
                        if (rolesById.containsKey(roleId)) {
                            // A HashMultimap keeps one entry per role and permission pair, even if
                            // an id is listed twice.
                            result.put(rolesById.get(roleId), Permission.find(entry.getKey()));
                        }
                    }
                }
                return result;
            }
        });
    }

    /**
     * Replaces the permissions on the scope by the given ones.
     */
    public void editPermissions(final String scope, final Multimap<Role, Permission> permissions) {
        final Multimap<String, Integer> roleIdsByPermission = HashMultimap.create();
        for (Map.Entry<Role, Permission> entry : permissions.entries()) {
            // Inverts the input: roles 3 and 7 both granted permission P give P -> {3, 7}.
            roleIdsByPermission.put(entry.getValue().getPermissionName(), entry.getKey().getId());
        }
        final Map<String, String> map = Maps.newHashMap();
        for (String permissionName : roleIdsByPermission.keySet()) {
            // Joined in the HashMultimap's iteration order, which is not fixed, so the same grant
            // may be stored as "3,7" or "7,3". A permission with no roles gets no entry at all.
            map.put(permissionName, Joiner.on(',').join(roleIdsByPermission.get(permissionName)));
        }
        jcrTemplate.execute(new JcrCallback<Object>() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {
                JcrUtils.writeMap(scopeNode(session, scope), Permissions.SECURITY_PERMISSIONS_PROPERTY, map);
                // Persists the write made on this session.
                session.save();
                return null;
            }
        });
    }

    private static Node scopeNode(Session session, String scope) throws RepositoryException {
        // Null, empty and the global alias all select the global security node. Any other value is
        // taken as a CI id.
        if (Strings.isNullOrEmpty(scope) || scope.equals(JcrConstants.GLOBAL_SECURITY_ALIAS)) {
            return session.getNode(JcrConstants.SECURITY_NODE_ID);
        }
        return Permissions.readSecurable(scope, session);
    }
}
