/*
 * Decides whether an Authentication holds any of a list of permissions, either globally or on one
 * configuration item. A principal named ROLE_ADMIN, or roles that hold the global ADMIN
 * permission, pass at once. Otherwise, inside a JcrTemplate callback, it reads permission maps
 * that link permission names to role IDs. The global check uses /$configuration/security. The item
 * check walks from the item up towards the root and takes the first securable node whose map is
 * not empty. When no node decides, the answer is false.
 */
package com.torrotro.deployit.security;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.repository.JcrPathHelper;
import com.torrotro.deployit.security.permission.Permission;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

@Component
public class PermissionEnforcer {

    /**
     * A principal with this name is an admin without any repository read.
     */
    public static final String ROLE_ADMIN = "ROLE_ADMIN";
    private JcrTemplate jcrTemplate;
    private final RoleService roleService;

    @Autowired
    public PermissionEnforcer(JcrTemplate jcrTemplate, RoleService roleService) {
        this.jcrTemplate = jcrTemplate;
        this.roleService = roleService;
    }

    public boolean hasPermission(Authentication authentication, Permission... permissions) {
        // The empty string selects the global check instead of an item check.
        return hasPermission(authentication, Lists.newArrayList(permissions), "");
    }

    /**
     * Uses the authentication found by Permissions.getAuthentication rather than taking one as an
     * argument.
     */
    public boolean hasLoggedInUserPermission(Permission... permissions) {
        Authentication authentication = Permissions.getAuthentication();
        return hasPermission(authentication, Lists.newArrayList(permissions), "");
    }

    /**
     * Test for the logged in user and the specified CI. The CI may be a top-level node.
     * @param permission to test
     * @param onConfigurationItem repository ID
     */
    public boolean hasLoggedInUserPermission(Permission permission, final String onConfigurationItem) {
        return hasLoggedInUserPermission(Lists.newArrayList(permission), onConfigurationItem);
    }

    public boolean hasLoggedInUserPermission(List<Permission> permissions, final String onConfigurationItem) {
        Authentication authentication = Permissions.getAuthentication();
        return hasPermission(authentication, permissions, onConfigurationItem);
    }

    /**
     * The admin test comes first, so admins are granted even for items whose own permission map
     * would deny them.
     */
    private boolean hasPermission(Authentication auth, List<Permission> permissions, String onConfigurationItem) {
        Collection<String> allPrincipals = Permissions.authenticationToPrincipals(auth);
        final List<Role> allRoles = roleService.getRolesFor(auth);
        if (isAdmin(allPrincipals, allRoles)) {
            return true;
        }
        return checkPermission(permissions, onConfigurationItem, allRoles);
    }

    private boolean checkPermission(final List<Permission> permissions, final String onConfigurationItem, final List<Role> allRoles) {
        return jcrTemplate.execute(new JcrCallback<Boolean>() {
            @Override
            public Boolean doInJcr(Session session) throws RepositoryException {
                // A null or empty item ID means a global check.
                if(Strings.nullToEmpty(onConfigurationItem).isEmpty()) {
                    return checkGlobalPermission(session, permissions, allRoles);
                } else {
                    return checkCiPermission(session, permissions, onConfigurationItem, allRoles);
                }
            }
        });
    }

    private boolean checkGlobalPermission(Session session, List<Permission> permissions, List<Role> allRoles) throws RepositoryException {
        Node node = session.getNode("/$configuration/security");
        Optional<Boolean> o = checkPermission(node, permissions, allRoles);
        // If the security node has an empty map, no decision is made and the answer is false.
        return o.isPresent() ? o.get() : false;
    }

    /**
     * Paths run from the item to the root, and paths with no node are skipped. The first node that
     * decides wins, so a deeper node's map, even one that denies, hides the grants on its
     * ancestors.
     */
    private boolean checkCiPermission(Session session, List<Permission> permissions, String onConfigurationItem, List<Role> allRoles) throws RepositoryException {
        List<String> nodes = nodesToInspect(onConfigurationItem);
        for (String nodeId : nodes) {
            if (session.nodeExists(nodeId)) {
                Optional<Boolean> o = checkCiPermission(session.getNode(nodeId), permissions, allRoles);
                if(o.isPresent()) {
                    return o.get();
                }
            }
        }
        return false;
    }

    private Optional<Boolean> checkCiPermission(Node node, List<Permission> permissions, List<Role> allRoles) throws RepositoryException {
        // A node that is not securable never decides, so the walk moves on to its parent.
        if (!Permissions.isSecurable(node)) {
            return Optional.absent();
        }
        return checkPermission(node, permissions, allRoles);
    }

    /**
     * Test for permissions.
     * @return <code>true</code> if the specified roles give access to one of the specified permissions, <code>false</code> if this is not the case.
     *          This return value is packaged in an Optional to indicate whether such a decision was actually taken.
     */
    private Optional<Boolean> checkPermission(Node node, List<Permission> allPermissions, List<Role> allRoles) throws RepositoryException {

        logger.debug("Trying to read permissions from [{}]", node.getPath());
        Map<String, String> permissions = Permissions.readPermissionMap(node);
        // An empty map means this node makes no decision and the search goes on up the tree. A
        // non-empty map always decides: false when none of the requested permissions lists any of
        // the user's role IDs, even if the map does not name those permissions at all.
        if(permissions.isEmpty()) {
            logger.debug("[{}] has no permissions set, checking up the tree.", node.getPath());
            return Optional.absent();
        } else {
            logger.debug("[{}] has permissions enabled, which are: [{}]", node.getPath(), permissions);
            for (Permission permission : allPermissions) {
                if (permissions.containsKey(permission.getPermissionName())) {
                    Iterable<Integer> permittedRoles = Permissions.splitRoles(permissions.get(permission.getPermissionName()));
                    // Grants as soon as any role ID listed for this permission is one of the
                    // user's role IDs.
                    if (Iterables.any(permittedRoles, Predicates.in(Lists.newArrayList(Permissions.rolesToIds(allRoles))))) {
                        return Optional.of(true);
                    }
                }
            }
            return Optional.of(false);
        }
    }

    /**
     * Maps each ID in the child-to-root chain to an absolute JCR path, so the caller can look the
     * nodes up in the session.
     */
    private List<String> nodesToInspect(final String onConfigurationItem) {
        return Lists.newArrayList(Lists.transform(Permissions.getFullTreeAsSeparateNodesInChildToRootOrder(onConfigurationItem), new Function<String, String>() {
            @Override
            public String apply(String input) {
                return JcrPathHelper.getAbsolutePathFromId(input);
            }
        }));
    }

    boolean isAdmin(Collection<String> allPrincipals, List<Role> allRoles) {
        // The || stops early, so the repository is only read for the ADMIN permission when the
        // ROLE_ADMIN principal is missing.
        Boolean isAdmin = allPrincipals.contains(ROLE_ADMIN) || checkPermission(Lists.newArrayList(Permission.ADMIN), "", allRoles);
        logger.trace("Admin privileges [{}] granted to {}", isAdmin ? "are" : "are not", allPrincipals);
        return isAdmin;
    }

    private final static Logger logger = LoggerFactory.getLogger(PermissionEnforcer.class);
}
