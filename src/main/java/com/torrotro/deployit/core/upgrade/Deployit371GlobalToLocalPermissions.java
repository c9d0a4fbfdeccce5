/*
 * Moves the task skip-step and move-step grants out of the global security permissions and onto
 * local permission maps. doUpgrade reads the global permission map from the security node, merges
 * the two converted entries into the environments root and into every directory that passes the
 * checks in updateNode, and only then rewrites the global map without them. The list of converted
 * permission names is shared by the filter that picks the entries to move and the filter that
 * picks the entries to keep global.
 */
package com.torrotro.deployit.core.upgrade;

import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.jcr.JcrConstants;
import com.torrotro.deployit.jcr.JcrUtils;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.repository.JcrPathHelper;
import com.torrotro.deployit.repository.core.Directory;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.server.api.repository.RawRepository;
import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.UpgradeException;
import com.torrotro.deployit.server.api.upgrade.Version;

import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Deployit371GlobalToLocalPermissions extends Upgrade {

    /**
     * Only these two permission names move to local nodes; every other global entry is written
     * back unchanged.
     */
    private static final List<String> TO_BE_CONVERTED = Lists.newArrayList(Permission.TASK_SKIPSTEP.getPermissionName(), Permission.TASK_MOVESTEP.getPermissionName());

    @Override
    public boolean doUpgrade(RawRepository repository) throws UpgradeException {
        logger.info("*** Starting Deployit 3.7.1 upgrade -- Global to Local permissions ***");
        Node securityNode = repository.read(JcrConstants.SECURITY_NODE_ID);
        try {
            // Keys are permission names and values are role id strings; the same map feeds both
            // the conversion and the later rewrite of the global entries.
            Map<String, String> permissionToRoleIds = readGlobalPermissions(securityNode);
            logger.debug("Found global permissions: {}", permissionToRoleIds);
            convertPermissions(repository, permissionToRoleIds);
            writeNewGlobalPermissions(securityNode, permissionToRoleIds);
        } catch (RepositoryException e) {
            // Any repository failure in reading, converting or writing surfaces to the caller as
            // an UpgradeException.
            throw new UpgradeException("Could not convert global to local permissions", e);
        }
        logger.info("*** Done Deployit 3.7.1 upgrade -- Global to Local permissions ***");
        return true;
    }

    private void convertPermissions(RawRepository repository, Map<String, String> permissionToRoleIds) throws RepositoryException {
        // Maps.filterKeys returns a view over the global map, so it holds only the two converted
        // names and needs no copying.
        final Map<String, String> toBeConverted = Maps.filterKeys(permissionToRoleIds, new Predicate<String>() {
            @Override
            public boolean apply(String input) {
                return TO_BE_CONVERTED.contains(input);
            }
        });
        logger.debug("Going to write these permissions under the local nodes: {}", toBeConverted);

        Node environments = repository.read(JcrPathHelper.getAbsolutePathFromId(Metadata.ConfigurationItemRoot.ENVIRONMENTS.getRootNodeName()));
        // The environments root decides for everything below it that holds no permissions of its
        // own, so it takes the converted grants even when it has no local permissions yet.
        if (!environments.hasProperty("securityPermissions") && !toBeConverted.isEmpty()) {
            // Writing an empty map first gives the root the securityPermissions property that
            // updateNode checks for, so the root receives the converted grants.
            JcrUtils.writeMap(environments, "securityPermissions", Maps.<String, String>newHashMap());
        }
        updateNode(environments, toBeConverted);

        // Directories anywhere in the repository go through the same checks as the root; a
        // directory that fails them is left unchanged.
        List<Node> directories = repository.findNodesByType(Type.valueOf(Directory.class));
        logger.debug("Found these directories {}", directories);
        for (Node directory : directories) {
            updateNode(directory, toBeConverted);
        }
    }

    private void updateNode(Node node, Map<String, String> toBeConverted) throws RepositoryException {
        // A node is changed only if it already holds securityPermissions and move-step applies to
        // its id. A directory without them keeps inheriting from the nodes above it.
        if (node.hasProperty("securityPermissions") && Permission.TASK_MOVESTEP.isApplicableTo(JcrPathHelper.getIdFromAbsolutePath(node.getPath()))) {
            logger.debug("Writing new local permissions on node [{}]", node.getPath());
            Map<String, String> map = JcrUtils.readMap(node.getProperty("securityPermissions"));
            logger.debug("read permissions {}", map);
            for (String k : toBeConverted.keySet()) {
                if (map.containsKey(k)) {
                    // Existing local roles come first, then the global ones. For example, local
                    // "r1" and global "r2" become "r1,r2". A role present in both lists is not
                    // deduplicated.
                    map.put(k, Joiner.on(",").join(map.get(k), toBeConverted.get(k)));
                } else {
                    map.put(k, toBeConverted.get(k));
                }
            }
            logger.debug("Going to write permissions {}", map);
            JcrUtils.writeMap(node, "securityPermissions", map);
        }
    }

    private void writeNewGlobalPermissions(Node securityNode, Map<String, String> permissionToRoleIds) throws RepositoryException {
        final Map<String, String> keepGlobal = Maps.filterKeys(permissionToRoleIds, new Predicate<String>() {
            @Override
            public boolean apply(String input) {
                return !TO_BE_CONVERTED.contains(input);
            }
        });
        // Replaces the whole global property with only the entries that were not moved.
        JcrUtils.writeMap(securityNode, "securityPermissions", keepGlobal);
    }

    private Map<String, String> readGlobalPermissions(Node securityNode) throws RepositoryException {
        // Node.getProperty throws PathNotFoundException, a RepositoryException, when the property
        // is missing, and doUpgrade turns it into an UpgradeException.
        return JcrUtils.readMap(securityNode.getProperty("securityPermissions"));
    }


    @Override
    public Version upgradeVersion() {
        return Version.valueOf("deployit", "3.7.1");
    }

    private static final Logger logger = LoggerFactory.getLogger(Deployit371GlobalToLocalPermissions.class);

}
