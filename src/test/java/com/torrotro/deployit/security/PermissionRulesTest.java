/*
 * Tests permission checks that run through the Permission handlers once a PermissionEnforcer has
 * been registered over a fresh repository for each test. Setup writes two roles, deployers with
 * bob and editors with eve, and creates two directories that each hold an environment. Each test
 * grants permissions through grant, which calls PermissionEditor. It then sets the Spring Security
 * context with loginAs and calls hasPermission with a CI id, or with null for a global check.
 * Further tests check that permissions and role assignments read back as written, and that a
 * created user can authenticate through JcrAuthenticationProvider until deleted.
 */
package com.torrotro.deployit.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrConstants;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.jcr.TestRepository;
import com.torrotro.deployit.security.authentication.JcrAuthenticationProvider;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.security.permission.PermissionHandler;

import java.lang.reflect.Field;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Permission rules through the real PermissionEnforcer, RoleService and PermissionEditor on a Jackrabbit repository.
 */
public class PermissionRulesTest {

    /**
     * Gives each test a new folder, so each repository starts without the data of earlier tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private JcrTemplate jcrTemplate;
    private RoleService roleService;
    private PermissionEditor editor;
    private Role deployers;
    private Role editors;

    @Before
    public void startRepository() throws Exception {
        // The repository is started here for every test and stopped in stopRepository, so no
        // grants carry over.
        jcrTemplate = new JcrTemplate(TestRepository.start(tmp.newFolder("repo")));
        roleService = new RoleService(jcrTemplate);
        editor = new PermissionEditor(jcrTemplate, roleService);
        // The new object is discarded, so its constructor is relied on to hand the enforcer to the
        // permission handlers queried below.
        new PermissionHandler.EnforcerRegistration(new PermissionEnforcer(jcrTemplate, roleService));

        Role d = new Role("deployers");
        d.getPrincipalsAssigned().add("bob");
        Role e = new Role("editors");
        e.getPrincipalsAssigned().add("eve");
        // The roles are read back after writing, so deployers and editors carry the ids the
        // service assigned; the round-trip test compares against editors.getId(). Each principal
        // has one role here, so get(0) picks it.
        roleService.writeRoleAssignments(Lists.newArrayList(d, e));
        deployers = roleService.getRolesFor("bob").get(0);
        editors = roleService.getRolesFor("eve").get(0);
        // Each parent is created before its child, because JCR addNode with a relative path needs
        // the intermediate nodes to exist already.
        createCi("Environments/dir1", "core.Directory");
        createCi("Environments/dir1/env", "udm.Environment");
        createCi("Environments/dir2", "core.Directory");
        createCi("Environments/dir2/env", "udm.Environment");
    }

    @After
    public void stopRepository() {
        // The authentication is held per thread, so it is cleared to keep one test's login out of
        // the next.
        SecurityContextHolder.clearContext();
        TestRepository.stop();
    }

    @Test
    public void globalPermissionIsGrantedThroughRole() {
        // The scope "global" grants a permission that is not tied to a CI; it is checked below by
        // passing null.
        grant("global", deployers, Permission.DISCOVERY);
        loginAs("bob");
        assertTrue(Permission.DISCOVERY.getPermissionHandler().hasPermission(null));
        assertFalse(Permission.TASK_ASSIGN.getPermissionHandler().hasPermission(""));
        loginAs("eve");
        assertFalse(Permission.DISCOVERY.getPermissionHandler().hasPermission(null));
    }

    @Test
    public void ciPermissionIsInheritedFromClosestParentWithPermissions() {
        grant("Environments", deployers, Permission.DEPLOY_INITIAL);
        grant("Environments/dir1", editors, Permission.EDIT_REPO);
        loginAs("bob");
        // dir2 has no permissions of its own, so the root decides.
        assertTrue(Permission.DEPLOY_INITIAL.getPermissionHandler().hasPermission("Environments/dir2/env"));
        // dir1 has permissions, none for bob's role: it denies without asking the root.
        assertFalse(Permission.DEPLOY_INITIAL.getPermissionHandler().hasPermission("Environments/dir1/env"));
        // A CI grant is not a global one.
        assertFalse(Permission.DEPLOY_INITIAL.getPermissionHandler().hasPermission(null));
        // Eve is in editors, which holds EDIT_REPO on dir1, so dir1/env passes through its closest
        // parent with permissions.
        loginAs("eve");
        assertTrue(Permission.EDIT_REPO.getPermissionHandler().hasPermission("Environments/dir1/env"));
        // dir2 has no permissions, so the root decides; the root grants only DEPLOY_INITIAL to
        // deployers, so eve is denied.
        assertFalse(Permission.EDIT_REPO.getPermissionHandler().hasPermission("Environments/dir2"));
    }

    @Test
    public void readIsCheckedOnTheCi() {
        // Only dir2 gets a grant in this test, so dir1/env falls back to the root, which grants
        // nothing.
        grant("Environments/dir2", editors, Permission.READ);
        loginAs("eve");
        assertTrue(Permission.READ.getPermissionHandler().hasPermission("Environments/dir2/env"));
        assertFalse(Permission.READ.getPermissionHandler().hasPermission("Environments/dir1/env"));
    }

    @Test
    public void adminAlwaysPasses() {
        grant("Environments/dir1", editors, Permission.EDIT_REPO);
        // The ROLE_ADMIN authority is given directly in the token, with no role grant behind it.
        loginAs("root", new SimpleGrantedAuthority(PermissionEnforcer.ROLE_ADMIN));
        assertTrue(Permission.EDIT_REPO.getPermissionHandler().hasPermission("Environments/dir1/env"));
        // EDIT_SECURITY was never granted anywhere, yet the admin authority passes it as well.
        assertTrue(Permission.EDIT_SECURITY.getPermissionHandler().hasPermission(null));
        // A global ADMIN permission reached through a role also passes checks: bob gets EDIT_REPO
        // on dir1 even though dir1's permissions name only editors.
        grant("global", deployers, Permission.ADMIN);
        loginAs("bob");
        assertTrue(Permission.EDIT_REPO.getPermissionHandler().hasPermission("Environments/dir1/env"));
    }

    @Test
    public void permissionsAndRoleAssignmentsRoundTrip() {
        // One role with two permissions on one CI is expected to come back as two values under
        // that role in the multimap.
        grant("Environments/dir1", deployers, Permission.DEPLOY_INITIAL, Permission.UNDEPLOY);
        Multimap<Role, Permission> read = editor.readPermissions("Environments/dir1");
        assertEquals(2, read.get(deployers).size());
        assertTrue(read.get(deployers).contains(Permission.UNDEPLOY));

        // The whole assignment list is edited and written back: editors is removed, and a new role
        // ops is added for bob.
        List<Role> roles = roleService.readRoleAssignments();
        roles.remove(editors);
        Role ops = new Role("ops");
        ops.getPrincipalsAssigned().add("bob");
        roles.add(ops);
        roleService.writeRoleAssignments(roles);

        // Bob is now in deployers and ops, with ops second.
        List<Role> bobs = roleService.getRolesFor("bob");
        assertEquals(2, bobs.size());
        assertEquals("ops", bobs.get(1).getName());
        // The id of the deleted role is not handed out again.
        assertEquals(Integer.valueOf(editors.getId() + 1), bobs.get(1).getId());
        // Two roles remain, deployers and ops, so the removed editors role is deleted rather than
        // left without principals.
        assertEquals(2, roleService.readRoles().size());
    }

    @Test
    public void createdUserCanLogInUntilDeleted() throws Exception {
        UserService users = new UserService(jcrTemplate);
        JcrAuthenticationProvider provider = new JcrAuthenticationProvider();
        // The provider is built with its no-argument constructor, so its repository access is set
        // through reflection on the field named jcrTemplate.
        Field template = JcrAuthenticationProvider.class.getDeclaredField("jcrTemplate");
        template.setAccessible(true);
        template.set(provider, jcrTemplate);

        users.create("carol", "secret");
        assertFalse(users.read("carol").isAdmin());
        // The admin user is not created in this test, yet it is expected to exist and to be an
        // admin.
        assertTrue(users.read("admin").isAdmin());
        assertEquals("carol", provider.authenticate(new UsernamePasswordAuthenticationToken("carol", "secret")).getName());
        users.modifyPassword("carol", "other");
        assertEquals("carol", provider.authenticate(new UsernamePasswordAuthenticationToken("carol", "other")).getName());
        users.delete("carol");
        // Authentication must throw BadCredentialsException; the AssertionError is not caught by
        // that catch, so reaching it fails the test.
        try {
            provider.authenticate(new UsernamePasswordAuthenticationToken("carol", "other"));
            throw new AssertionError("deleted user logged in");
        } catch (BadCredentialsException expected) {
        }
    }

    /**
     * Puts all given permissions under one role and hands them to editPermissions for the scope,
     * which is either "global" or a CI id.
     */
    private void grant(String scope, Role role, Permission... permissions) {
        Multimap<Role, Permission> map = HashMultimap.create();
        map.putAll(role, Lists.newArrayList(permissions));
        editor.editPermissions(scope, map);
    }

    /**
     * The three-argument Spring token is marked authenticated; its credentials are empty, and the
     * authorities are any extra ones a test passes, such as ROLE_ADMIN.
     */
    private void loginAs(String name, GrantedAuthority... authorities) {
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(name, "", Lists.newArrayList(authorities)));
    }

    private void createCi(final String id, final String type) {
        jcrTemplate.execute(new JcrCallback<Object>() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {
                // Creates the node and sets its CI type property; save is needed for the enforcer
                // and editor, which run their own callbacks, to see it.
                session.getRootNode().addNode(id).setProperty(JcrConstants.CONFIGURATION_ITEM_TYPE_PROPERTY_NAME, type);
                session.save();
                return null;
            }
        });
    }
}
