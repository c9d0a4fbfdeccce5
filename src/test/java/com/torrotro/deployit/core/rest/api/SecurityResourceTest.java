/*
 * Tests users, roles and granted permissions over HTTP against one server, with the setup done
 * once in start. That setup creates a directory Environments/Dev holding the environment Test, a
 * separate environment Other, user bob in role deployers, login granted globally and read granted
 * on Environments/Dev. Every test relies on it, and the helpers bob and status send credentials
 * through call. The role test removes the ops role it adds, while carol and erin's assignment
 * remain for the rest of the class.
 */
package com.torrotro.deployit.core.rest.api;

import static com.torrotro.deployit.TestServer.admin;
import static com.torrotro.deployit.TestServer.call;
import static com.torrotro.deployit.TestServer.read;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.hasItems;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.javadude.t2bus.Subscribe;

import org.junit.BeforeClass;
import org.junit.Test;

import com.torrotro.deployit.TestServer;
import com.torrotro.deployit.event.EventBusHolder;

/**
 * Users, roles and permissions over REST: admin sets up user bob in role deployers, which holds login globally and
 * read on the directory Environments/Dev.
 */
public class SecurityResourceTest {

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        admin("POST", "/deployit/repository/ci/Environments/Dev", "<ci type=\"core.Directory\"/>", 201);
        admin("POST", "/deployit/repository/ci/Environments/Dev/Test", "<ci type=\"udm.Environment\"/>", 201);
        admin("POST", "/deployit/repository/ci/Environments/Other", "<ci type=\"udm.Environment\"/>", 201);
        assertThat(admin("POST", "/deployit/security/user/bob", "<user><username>bob</username><password>secret</password></user>", 201),
                containsString("<username>bob</username>"));
        admin("PUT", "/deployit/security/role/deployers", null, 204);
        admin("PUT", "/deployit/security/role/deployers/bob", null, 204);
        // Permissions are written with PUT as a full role-permissions document per target: global
        // for login, and the directory id for read.
        admin("PUT", "/deployit/security/granted-permissions/global", grant("deployers", "login"), 200);
        admin("PUT", "/deployit/security/granted-permissions/Environments/Dev", grant("deployers", "read"), 200);
    }

    @Test
    public void bobLogsInWithHisPasswordAndAUserWithoutLoginIsRefused() throws Exception {
        // Answers 200 and lists deployers, the role start assigned to bob.
        assertThat(bob("GET", "/deployit/security/role/current", 200), containsString("<string>deployers</string>"));
        // A wrong password answers 401. carol, created with a correct password but no role and so
        // no login grant, gets 403, so failed authentication and missing permission give different
        // codes.
        assertEquals(401, status("bob:wrong"));
        // carol's name comes from the path; the body carries only the password.
        admin("POST", "/deployit/security/user/carol", "<user><password>pw</password></user>", 201);
        assertEquals(403, status("carol:pw"));
    }

    @Test
    public void adminReadsChangesThePasswordOfAndDeletesAUser() throws Exception {
        assertThat(admin("GET", "/deployit/security/user/bob", null, 200), containsString("<admin>false</admin>"));
        admin("POST", "/deployit/security/user/dave", "<user><password>old</password></user>", 201);
        admin("PUT", "/deployit/security/user/dave", "<user><password>new</password></user>", 204);
        // dave has no login permission: only his new password authenticates him
        assertEquals(401, status("dave:old"));
        assertEquals(403, status("dave:new"));
        admin("DELETE", "/deployit/security/user/dave", null, 204);
        admin("GET", "/deployit/security/user/dave", null, 404);
        // Once dave is deleted, even his new password answers 401 rather than 403.
        assertEquals(401, status("dave:new"));
    }

    @Test
    public void rolesAreCreatedAssignedListedRenamedAndDeleted() throws Exception {
        Events events = new Events();
        // From here on, Events records the simple class name of each event the bus delivers, so
        // the role changes below can be checked by the events they raise.
        EventBusHolder.register(events);
        admin("PUT", "/deployit/security/role/ops", null, 204);
        admin("PUT", "/deployit/security/role/ops/bob", null, 204);
        assertThat(admin("GET", "/deployit/security/role", null, 200), containsString("<string>ops</string>"));
        assertThat(admin("GET", "/deployit/security/role/principal/bob", null, 200), containsString("<string>ops</string>"));
        assertThat(bob("GET", "/deployit/security/role/current", 200), containsString("<string>ops</string>"));
        // Renaming carries bob's assignment along, as the next line removes him from operators,
        // not from ops.
        admin("POST", "/deployit/security/role/ops/rename?newName=operators", null, 204);
        admin("DELETE", "/deployit/security/role/operators/bob", null, 204);
        // Removing bob's assignment leaves the role itself listed until the role is deleted.
        assertThat(admin("GET", "/deployit/security/role/principal/bob", null, 200), not(containsString("operators")));
        assertThat(admin("GET", "/deployit/security/role", null, 200), containsString("<string>operators</string>"));
        admin("DELETE", "/deployit/security/role/operators", null, 204);
        assertThat(admin("GET", "/deployit/security/role", null, 200), not(containsString("operators")));
        // hasItems ignores order and any extra events.
        assertThat(events.received, hasItems("RoleCreatedEvent", "PrincipalRoleAssignmentCreatedEvent", "RoleRenamedEvent",
                "PrincipalRoleAssignmentDeletedEvent", "RoleDeletedEvent"));
    }

    @Test
    public void roleAssignmentsAreReadAndWrittenAsAWhole() throws Exception {
        assertThat(admin("GET", "/deployit/security/roles", null, 200), containsString("name=\"deployers\""));
        String assignments = admin("GET", "/deployit/security/roles/assignments", null, 200);
        assertThat(assignments, containsString("<principal>bob</principal>"));
        // The whole assignment document is read, edited as text to add erin next to bob, and
        // written back with PUT. erin then holds deployers although no user erin is posted here.
        admin("PUT", "/deployit/security/roles/assignments",
                assignments.replace("<principal>bob</principal>", "<principal>bob</principal><principal>erin</principal>"), 200);
        assertThat(admin("GET", "/deployit/security/role/principal/erin", null, 200), containsString("<string>deployers</string>"));
        // bob, whose user record shows admin false, is refused the assignment listing with 403.
        bob("GET", "/deployit/security/roles/assignments", 403);
    }

    @Test
    public void bobReadsDevOnlyAndCannotEditIt() throws Exception {
        bob("GET", "/deployit/repository/ci/Environments/Dev", 200);
        // Read granted on the directory Environments/Dev reaches Test inside it, but not Other
        // beside it.
        bob("GET", "/deployit/repository/ci/Environments/Dev/Test", 200);
        bob("GET", "/deployit/repository/ci/Environments/Other", 403);
        // Read alone does not allow writing, so bob's PUT answers 403.
        assertEquals(403, call("PUT", "/deployit/repository/ci/Environments/Dev", "bob:secret", "<ci type=\"core.Directory\"/>").getResponseCode());
    }

    @Test
    public void grantedPermissionsAreReadBack() throws Exception {
        assertThat(admin("GET", "/deployit/security/granted-permissions/global", null, 200), containsString("<permission>login</permission>"));
        String dev = admin("GET", "/deployit/security/granted-permissions/Environments/Dev", null, 200);
        assertThat(dev, containsString("name=\"deployers\""));
        assertThat(dev, containsString("<permission>read</permission>"));
        // Holding login and read is not enough for bob to read the global grants.
        bob("GET", "/deployit/security/granted-permissions/global", 403);
    }

    @Test
    public void permissionsAreCheckedAndListedForBob() throws Exception {
        bob("GET", "/deployit/security/check/login", 200);
        bob("GET", "/deployit/security/check/read?id=Environments/Dev", 200);
        bob("GET", "/deployit/security/check/read?id=Environments/Other", 403);
        // %23 encodes the # of repo#edit; a bare # would start a URL fragment and cut the
        // permission name short.
        bob("GET", "/deployit/security/check/repo%23edit?id=Environments/Dev", 403);
        // An unknown permission name answers 400 rather than 403.
        bob("GET", "/deployit/security/check/no-such-permission", 400);
        String listed = admin("GET", "/deployit/security/permissions/bob", null, 200);
        assertThat(listed, containsString("<string>Environments/Dev</string>"));
        assertThat(listed, containsString("<string>read</string>"));
        assertThat(listed, containsString("<string>login</string>"));
    }

    @Test
    public void logoutAnswers() throws Exception {
        bob("POST", "/deployit/security/logout", 200);
    }

    private static String grant(String role, String permission) {
        // Builds a role-permissions document that grants one permission to one role; the arguments
        // go into the XML unescaped.
        return "<role-permissions><role-permission><role name=\"" + role + "\"/><permission>" + permission
                + "</permission></role-permission></role-permissions>";
    }

    /**
     * Sends the request with bob's credentials and no body, and reads the answer against the
     * status it must have.
     */
    private static String bob(String method, String path, int expectedStatus) throws Exception {
        return read(call(method, path, "bob:secret", null), expectedStatus);
    }

    /**
     * Probes the credentials with the current-role call and returns the status without reading the
     * body, so 401 and 403 can be told apart.
     */
    private static int status(String credentials) throws Exception {
        return call("GET", "/deployit/security/role/current", credentials, null).getResponseCode();
    }

    public static class Events {
        final List<String> received = new CopyOnWriteArrayList<String>();

        @Subscribe
        public void on(Object event) {
            received.add(event.getClass().getSimpleName());
        }
    }
}
