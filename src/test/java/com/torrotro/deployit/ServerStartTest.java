/*
 * The first test runs through the TestServer helpers. It checks the files setup wrote, then probes
 * authentication and authorization on the info and gc endpoints and the two request filters, and
 * finally waits for shutdown to free the port. The second runs setup in a child JVM with empty
 * input to check that it exits rather than waiting forever.
 */
package com.torrotro.deployit;

import static com.torrotro.deployit.TestServer.admin;
import static com.torrotro.deployit.TestServer.call;
import static com.torrotro.deployit.TestServer.read;
import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.google.common.io.Files;

/**
 * A new install: setup answered at its prompts, then the server started, asked for its version and
 * shut down over REST, in the working directory of the tests.
 */
public class ServerStartTest {

    @Test
    public void setupThenStartThenInfoThenShutdown() throws Exception {
        String base = TestServer.start();
        // Setup creates the repository keystore and writes the admin password already encrypted,
        // with the {b64} prefix.
        assertTrue(new File("conf/repository-keystore.jceks").exists());
        Properties conf = new Properties();
        conf.load(Files.newInputStreamSupplier(DeployitConfiguration.DEFAULT_CONFIGURATION_FILE).getInput());
        assertThat(conf.getProperty("admin.password"), containsString("{b64}"));

        assertThat(read((HttpURLConnection) new URL(base + "/").openConnection(), 200), containsString("Deployit"));
        // No credentials and a wrong password both get 401. Only admin:admin gets the info, whose
        // version must match the release info on the classpath.
        assertEquals(401, call("GET", "/deployit/server/info", null, null).getResponseCode());
        assertEquals(401, call("GET", "/deployit/server/info", "admin:wrong", null).getResponseCode());
        assertThat(admin("GET", "/deployit/server/info", null, 200), containsString("<version>" + ReleaseInfo.getReleaseInfo().getVersion()));
        admin("POST", "/deployit/server/gc", null, 204);
        // bob holds only login, so his gc request is authenticated but refused with 403.
        TestServer.user("bob", "global", "login");
        assertEquals(403, call("POST", "/deployit/server/gc", "bob:secret", null).getResponseCode());

        // the request filters: no OPTIONS, and error codes hidden from clients that ask so
        assertEquals(405, call("OPTIONS", "/deployit/server/info", "admin:admin", null).getResponseCode());
        HttpURLConnection hidden = call("GET", "/deployit/server/info", null, null, "X-Want-Ok-Status", "true");
        // With X-Want-Ok-Status the unauthenticated call gets 207 instead of 401, and the real
        // status is moved to X-Original-Status.
        assertEquals(207, hidden.getResponseCode());
        assertEquals("401", hidden.getHeaderField("X-Original-Status"));

        admin("POST", "/deployit/server/shutdown", null, 204);
        int port = new URL(base).getPort();
        // The 204 can arrive before the listener closes, so the port is polled every 100 ms, up to
        // 100 times, about 10 seconds in all.
        for (int i = 0; i < 100 && !TestServer.portFree(port); i++) {
            Thread.sleep(100);
        }
        assertTrue("the server stops", TestServer.portFree(port));
    }

    @Test
    public void setupEndsWithStatusOneAtTheEndOfInput() throws Exception {
        Process setup = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                DeployitBootstrapper.class.getName(), "-setup").directory(Files.createTempDir()).redirectErrorStream(true).start();
        // Closing stdin makes the first prompt read end of input. Setup must then exit with status
        // 1 within 60 seconds, and destroy stops the child if it hangs.
        setup.getOutputStream().close();
        boolean ended = setup.waitFor(60, TimeUnit.SECONDS);
        setup.destroy();
        assertTrue("the setup ends", ended);
        assertEquals(1, setup.exitValue());
    }
}
