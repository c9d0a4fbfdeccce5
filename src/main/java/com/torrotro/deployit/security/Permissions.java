/*
 * Static helpers that the permission code shares to identify the caller and to read stored
 * permission data. A caller's principals are the user name plus the authority names from the
 * Spring Security context. A node is securable only if its type property is one of two listed
 * types. Stored role lists are comma-separated ids parsed into integers. An id can also be
 * expanded into itself and all of its ancestors, nearest first.
 */
package com.torrotro.deployit.security;

import com.google.common.base.Function;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.jcr.JcrConstants;
import com.torrotro.deployit.jcr.JcrUtils;
import com.torrotro.deployit.repository.JcrPathHelper;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Helpers shared by the permission classes. A securable node (Directory or Root CI, or the global security node)
 * holds the property securityPermissions: a map of permission name to comma-separated role ids.
 */
public final class Permissions {

    public static final String SECURITY_PERMISSIONS_PROPERTY = "securityPermissions";

    /**
     * Compared with equals against the node's type property, so subtypes of these types do not
     * match.
     */
    private static final List<String> SECURABLE_TYPES = Lists.newArrayList("core.Directory", "internal.Root");

    private Permissions() {
    }

    public static Authentication getAuthentication() {
        // Null when no one is authenticated in the current security context.
        return SecurityContextHolder.getContext().getAuthentication();
    }

    /**
     * The user name and the names of the granted authorities (e.g. ROLE_ADMIN).
     */
    public static Collection<String> authenticationToPrincipals(Authentication authentication) {
        // The user name comes first, then the authorities in the order the authentication returns
        // them.
        List<String> principals = Lists.newArrayList(authentication.getName());
        for (GrantedAuthority authority : authentication.getAuthorities()) {
            principals.add(authority.getAuthority());
        }
        return principals;
    }

    public static boolean isSecurable(Node node) throws RepositoryException {
        String type = JcrUtils.getOptionalProperty(node, JcrConstants.CONFIGURATION_ITEM_TYPE_PROPERTY_NAME);
        return SECURABLE_TYPES.contains(type);
    }

    public static Map<String, String> readPermissionMap(Node node) throws RepositoryException {
        if (!node.hasProperty(SECURITY_PERMISSIONS_PROPERTY)) {
            // A node with no stored map gives a new, empty, mutable map rather than null.
            return Maps.newHashMap();
        }
        return JcrUtils.readMap(node.getProperty(SECURITY_PERMISSIONS_PROPERTY));
    }

    public static Iterable<Integer> splitRoles(String roleIds) {
        // A lazy view: parsing happens on each iteration, so a non-numeric piece throws
        // NumberFormatException then, not here. E.g. " 3,,7 " gives 3 and 7.
        return Iterables.transform(Splitter.on(',').trimResults().omitEmptyStrings().split(roleIds), new Function<String, Integer>() {
            @Override
            public Integer apply(String input) {
                return Integer.valueOf(input);
            }
        });
    }

    public static List<Integer> rolesToIds(List<Role> roles) {
        // Lists.transform returns a live view over roles that calls getId on each access.
        return Lists.transform(roles, new Function<Role, Integer>() {
            @Override
            public Integer apply(Role input) {
                return input.getId();
            }
        });
    }

    /**
     * "Environments/a/b" gives ["Environments/a/b", "Environments/a", "Environments"].
     */
    public static List<String> getFullTreeAsSeparateNodesInChildToRootOrder(String id) {
        List<String> ids = Lists.newArrayList();
        StringBuilder path = new StringBuilder();
        // Leading, trailing and doubled slashes are skipped.
        for (String part : Splitter.on('/').omitEmptyStrings().split(id)) {
            path.append(path.length() == 0 ? "" : "/").append(part);
            // Inserting at index 0 puts each longer path first. For "Environments/a",
            // "Environments" is added, then "Environments/a" is inserted ahead of it.
            ids.add(0, path.toString());
        }
        return ids;
    }

    public static Node readSecurable(String id, Session session) throws RepositoryException {
        // Accepts the id with or without a leading slash.
        return session.getNode(JcrPathHelper.getAbsolutePathFromId(id));
    }
}
