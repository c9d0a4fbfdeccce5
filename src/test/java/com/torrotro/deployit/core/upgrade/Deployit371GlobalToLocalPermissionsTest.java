/*
 * Runs the real Upgrader on a JCR repository to check the 3.7.1 permission move and how upgrades
 * are run. Each test writes a version and securityPermissions maps in one session, upgrades with
 * "yes" fed on stdin, then reads back in a new session. The skip-step and move-step grants are
 * expected to leave the security node and be merged into /Environments and into each directory
 * under it that has permissions of its own. The last test swaps in two counting upgrades to show
 * both run. Each test boots and starts its own repository in a temporary folder and stops it
 * afterwards.
 */
package com.torrotro.deployit.core.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ListMultimap;
import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrConstants;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.jcr.JcrUtils;
import com.torrotro.deployit.jcr.TestRepository;
import com.torrotro.deployit.server.api.repository.RawRepository;
import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.deployit.upgrade.Upgrader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.GenericApplicationContext;

/**
 * A 3.7.0 repository with global skip/move step grants, upgraded by the real Upgrader (answered "yes").
 */
public class Deployit371GlobalToLocalPermissionsTest {

    /**
     * A per-test rule, so every test starts from an empty repository directory.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private JcrTemplate jcrTemplate;

    @Before
    public void startRepository() throws Exception {
        LocalBooter.boot();
        jcrTemplate = new JcrTemplate(TestRepository.start(tmp.newFolder("repo")));
    }

    @After
    public void stopRepository() {
        TestRepository.stop();
    }

    @Test
    public void movesSkipAndMoveStepFromGlobalToTheEnvironmentNodesWithPermissions() throws Exception {
        jcrTemplate.execute(new JcrCallback<Object>() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {
                // Recording 3.7.0 makes the repository older than the 3.7.1 upgrade, so that
                // upgrade applies.
                session.getNode(JcrConstants.VERSIONS_NODE_ID).setProperty("deployit", "3.7.0");
                // Values are comma-separated role ids, as the merged "3,1" below shows.
                writeMap(session.getNode(JcrConstants.SECURITY_NODE_ID), ImmutableMap.of("login", "1", "task#skip_step", "1", "task#move_step", "1,2"));
                writeMap(session.getNode("/Environments"), ImmutableMap.of("read", "2"));
                // This directory already grants skip_step to role 3, to show the global role is
                // appended rather than replacing it.
                writeMap(directory(session, "Environments/dir"), ImmutableMap.of("read", "1", "task#skip_step", "3"));
                // A directory with no securityPermissions property at all.
                directory(session, "Environments/plain");
                // Under Infrastructure, to show only Environments receives the grants.
                writeMap(directory(session, "Infrastructure/dir"), ImmutableMap.of("read", "1"));
                // Persists the setup; unsaved JCR changes are visible only in this session, not to
                // the upgrader.
                session.save();
                return null;
            }
        });

        upgrade();

        jcrTemplate.execute(new JcrCallback<Object>() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {
                assertEquals("3.7.1", session.getNode(JcrConstants.VERSIONS_NODE_ID).getProperty("deployit").getString());
                // Login stays; both task grants leave the global node.
                assertEquals(ImmutableMap.of("login", "1"), readMap(session, JcrConstants.SECURITY_NODE_ID));
                assertEquals(ImmutableMap.of("read", "2", "task#skip_step", "1", "task#move_step", "1,2"), readMap(session, "/Environments"));
                // Existing skip_step roles keep their place with the global ones appended: "3"
                // then "1" gives "3,1"; move_step is added whole.
                assertEquals(ImmutableMap.of("read", "1", "task#skip_step", "3,1", "task#move_step", "1,2"), readMap(session, "/Environments/dir"));
                // no permissions of its own: it keeps inheriting them
                assertFalse(session.getNode("/Environments/plain").hasProperty("securityPermissions"));
                // Unchanged: grants go to Environments only.
                assertEquals(ImmutableMap.of("read", "1"), readMap(session, "/Infrastructure/dir"));
                return null;
            }
        });
    }

    @Test
    public void anEnvironmentsRootWithoutPermissionsTakesTheGrants() throws Exception {
        jcrTemplate.execute(new JcrCallback<Object>() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {
                session.getNode(JcrConstants.VERSIONS_NODE_ID).setProperty("deployit", "3.7.0");
                writeMap(session.getNode(JcrConstants.SECURITY_NODE_ID), ImmutableMap.of("login", "1", "task#skip_step", "1"));
                session.save();
                return null;
            }
        });

        upgrade();

        jcrTemplate.execute(new JcrCallback<Object>() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {
                // With no map of its own, /Environments gets exactly the moved grant and no other
                // entries.
                assertEquals(ImmutableMap.of("task#skip_step", "1"), readMap(session, "/Environments"));
                return null;
            }
        });
    }

    @Test
    public void twoUpgradesOfOneVersionRunOnceEach() throws Exception {
        jcrTemplate.execute(new JcrCallback<Object>() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {
                // 0.0.1 is below the 0.0.2 that both counting upgrades target, so each applies.
                session.getNode(JcrConstants.VERSIONS_NODE_ID).setProperty("deployit", "0.0.1");
                session.save();
                return null;
            }
        });
        // The counter is static, so it is reset before use.
        CountingUpgrade.runs = 0;

        // A null context, with getUpgrades overridden so only the two given upgrades are run.
        upgrade(new Upgrader(null, jcrTemplate) {
            @Override
            protected ListMultimap<String, Upgrade> getUpgrades() {
                // Both entries share the key "deployit" and the same target version.
                return ImmutableListMultimap.<String, Upgrade>of("deployit", new CountingUpgrade(), "deployit", new CountingUpgrade());
            }
        });

        // Both ran; neither was dropped as a duplicate of the other.
        assertEquals(2, CountingUpgrade.runs);
    }

    /** The classpath scan finds it for every Upgrader, but no repository is below 0.0.2 save here. */
    public static class CountingUpgrade extends Upgrade {
        /**
         * Static so the two separate instances add to one count that the test can read.
         */
        static int runs;

        @Override
        public boolean doUpgrade(RawRepository repository) {
            runs++;
            return true;
        }

        @Override
        public Version upgradeVersion() {
            // Targets component "deployit" at 0.0.2.
            return Version.valueOf("deployit", "0.0.2");
        }
    }

    private void upgrade() throws Exception {
        // An empty context, refreshed because Spring contexts must be refreshed before use.
        GenericApplicationContext context = new GenericApplicationContext();
        context.refresh();
        upgrade(new Upgrader(context, jcrTemplate));
    }

    private static void upgrade(Upgrader upgrader) throws Exception {
        InputStream stdin = System.in;
        // The upgrader asks for confirmation on standard input; "yes" and a newline answer it.
        System.setIn(new ByteArrayInputStream("yes\n".getBytes("UTF-8")));
        try {
            upgrader.doUpgrade();
        } finally {
            // Restored even when the upgrade throws, so later code keeps the real input stream.
            System.setIn(stdin);
        }
    }

    private static Node directory(Session session, String id) throws RepositoryException {
        // A relative path below the root; its parent (Environments or Infrastructure) must already
        // exist or JCR throws.
        Node node = session.getRootNode().addNode(id);
        // The mixin and type mark the node as a core.Directory configuration item.
        node.addMixin(JcrConstants.CONFIGURATION_ITEM_NODETYPE_NAME);
        node.setProperty(JcrConstants.CONFIGURATION_ITEM_TYPE_PROPERTY_NAME, "core.Directory");
        return node;
    }

    private static void writeMap(Node node, Map<String, String> map) throws RepositoryException {
        JcrUtils.writeMap(node, "securityPermissions", map);
    }

    private static Map<String, String> readMap(Session session, String path) throws RepositoryException {
        // Throws if the node or its securityPermissions property is missing.
        return JcrUtils.readMap(session.getNode(path).getProperty("securityPermissions"));
    }
}
