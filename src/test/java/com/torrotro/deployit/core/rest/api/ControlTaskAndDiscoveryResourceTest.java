/*
 * Starts the shared test server once and creates a host, Infrastructure/local, for the tests to
 * act on. The control-task and discovery endpoints are then called as admin, and each response is
 * checked by substring. The host is this machine, so the OS the server reports must match the
 * os.name of the JVM running the test.
 */
package com.torrotro.deployit.core.rest.api;

import static com.torrotro.deployit.TestServer.admin;
import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertThat;

import org.junit.BeforeClass;
import org.junit.Test;

import com.torrotro.deployit.TestServer;

/**
 * Control tasks (/deployit/controltask) and discovery (/deployit/discovery) of overthere.Host, run on this machine.
 */
public class ControlTaskAndDiscoveryResourceTest {

    /**
     * The test JVM's os.name, which the status task output and the discovered osName must contain
     * because the host is local.
     */
    private static final String OS = System.getProperty("os.name");

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        // The last argument to admin is the HTTP status the call is expected to give; 201 is
        // expected when the item is created.
        admin("POST", "/deployit/repository/ci/Infrastructure/local", "<ci type=\"overthere.Host\"/>", 201);
    }

    @Test
    public void runsTheHostsControlTaskListedInItsDescriptor() throws Exception {
        // The task is only run after the type descriptor shows a control task named status.
        assertThat(admin("GET", "/deployit/referencedata/descriptor/overthere.Host", null, 200), containsString("<control-task name=\"status\">"));
        String task = admin("POST", "/deployit/controltask/status/Infrastructure/local", null, 200);
        assertThat(task, containsString("DONE"));
        // The status output starts with the host's id, and the OS name follows after a comma.
        assertThat(task, containsString("Host Infrastructure/local: "));
        assertThat(task, containsString(", " + OS + " "));
    }

    @Test
    public void answersAnUnknownControlTaskWithAnError() throws Exception {
        // A task name the host's descriptor lacks is answered with 400 and a message naming the
        // task.
        assertThat(admin("POST", "/deployit/controltask/reboot/Infrastructure/local", null, 400), containsString("no control task reboot"));
    }

    @Test
    public void discoversTheHostsOsAndAContainer() throws Exception {
        // The item sent is not stored beforehand. What discovery finds is nested under its id, and
        // each found container points back to it as its host.
        String found = admin("POST", "/deployit/discovery", "<ci id=\"Infrastructure/found\" type=\"overthere.Host\"/>", 200);
        assertThat(found, containsString("<osName>" + OS + "</osName>"));
        assertThat(found, containsString("type=\"generic.Container\""));
        assertThat(found, containsString("id=\"Infrastructure/found/"));
        assertThat(found, containsString("<host>Infrastructure/found</host>"));
    }

    @Test
    public void refusesToDiscoverAnItemThatCannotBeInspected() throws Exception {
        // An environment is not something discovery can inspect, so the request is refused with
        // 400.
        assertThat(admin("POST", "/deployit/discovery", "<ci id=\"Environments/e\" type=\"udm.Environment\"/>", 400), containsString("cannot be inspected"));
    }
}
