/*
 * Lists, for a set of roles, which permission names they hold, keyed by configuration item ID,
 * with "" for the global permissions. One JcrTemplate callback reads the global security node
 * first and then the Directory and Root items found through repositoryService. A permission name
 * is included when its role list shares any ID with the given roles. The result is a HashMultimap,
 * so a name appears at most once per key.
 */
package com.torrotro.deployit.security;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.ConfigurationItemData;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.deployit.repository.core.Directory;
import com.torrotro.deployit.repository.internal.Root;

import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PermissionLister {

    private final JcrTemplate jcrTemplate;

    private final RepositoryService repositoryService;

    @Autowired
    public PermissionLister(JcrTemplate jcrTemplate, RepositoryService repositoryService) {
        this.jcrTemplate = jcrTemplate;
        this.repositoryService = repositoryService;
    }

    public Multimap<String, String> listPermissions(Role role) {
        return listPermissions(Lists.newArrayList(role));
    }
    
    /**
     * The multimap is filled inside the callback and returned only after execute has run.
     */
    public Multimap<String, String> listPermissions(final List<Role> roles) {
        final HashMultimap<String, String> permissions = HashMultimap.create();

        jcrTemplate.execute(new JcrCallback<Object>() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {
                readGlobalPermissions(session, permissions, roles);
                readCiLevelPermissions(session, permissions, roles);
                return null;
            }
        });

        return permissions;
    }

    private void readCiLevelPermissions(Session session, HashMultimap<String, String> permissionList, List<Role> roles) throws RepositoryException {
        // Only Directory and Root items are searched, so permissions stored on nodes of other
        // types are not listed.
        List<ConfigurationItemData> directories = repositoryService.list(new SearchParameters().setType(Type.valueOf(Directory.class)));
        List<ConfigurationItemData> roots = repositoryService.list(new SearchParameters().setType(Type.valueOf(Root.class)));

        for (ConfigurationItemData ci : Iterables.concat(directories, roots)) {
            final Node securable = Permissions.readSecurable(ci.getId(), session);
            readPermissionsFromNode(permissionList, roles, ci.getId(), securable);
        }
    }

    /**
     * If the roles have ID 2, and a node's "read" entry lists 2 but its "edit" entry does not,
     * only "read" is added under this key. The same any-match rule as PermissionEnforcer is used.
     */
    private void readPermissionsFromNode(final HashMultimap<String, String> permissionList, final List<Role> roles, String ci, final Node securable) throws RepositoryException {
        Map<String, String> permissions = Permissions.readPermissionMap(securable);

        // An empty filtered collection adds nothing, so items that grant these roles no permission
        // do not appear as keys at all.
        permissionList.putAll(
                ci,
                Collections2.transform(
                        Sets.filter(
                                permissions.entrySet(),
                                new Predicate<Map.Entry<String, String>>() {
                                    @Override
                                    public boolean apply(Map.Entry<String, String> input) {
                                        return checkAllowed(input.getValue(), roles);
                                    }
                                }
                        ),
                        new Function<Map.Entry<String, String>, String>() {
                            @Override
                            public String apply(Map.Entry<String, String> input) {
                                return input.getKey();
                            }
                        }
                )
        );
    }

    private void readGlobalPermissions(Session session, HashMultimap<String, String> permissionList, List<Role> roles) throws RepositoryException {
        Node securityNode = session.getNode("/$configuration/security");
        // The global permissions are stored under the empty-string key.
        readPermissionsFromNode(permissionList, roles, "", securityNode);
    }

    /**
     * True when any role ID parsed from the stored value is among the IDs of the given roles.
     */
    private boolean checkAllowed(String allowedRoles, List<Role> roles) {
        Iterable<Integer> split = Permissions.splitRoles(allowedRoles);
        return Iterables.any(split, Predicates.in(Lists.newArrayList(Permissions.rolesToIds(roles))));
    }
}
