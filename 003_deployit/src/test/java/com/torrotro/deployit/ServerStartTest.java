package com.torrotro.deployit;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Properties;
import java.util.Scanner;

import javax.xml.bind.DatatypeConverter;

import org.junit.Test;

import com.google.common.io.Files;
import com.torrotro.deployit.setup.Setup;
import com.torrotro.deployit.util.GuavaFiles;

/**
 * A new install: setup answered at its prompts, then the server started, asked for its version and
 * shut down over REST, in the working directory of the tests.
 */
public class ServerStartTest {

    @Test
    public void setupThenStartThenInfoThenShutdown() throws Exception {
        for (String dir : new String[]{"conf", "repository"}) {
            if (new File(dir).exists()) {
                GuavaFiles.deleteRecursively(new File(dir));
            }
        }
        int port = freePort();
        // not simple; no SSL; bind address; a port that is no number, then the port; the rest defaults
        String answers = "no\nno\n127.0.0.1\nabc\n" + port + "\n\n\n\n\n\n\n\n";
        InputStream stdin = System.in;
        System.setIn(new ByteArrayInputStream(answers.getBytes("UTF-8")));
        try {
            Setup.setup(DeployitOptions.parseCommandLine(new String[]{"-setup"}));
        } finally {
            System.setIn(stdin);
        }
        assertTrue(new File("conf/repository-keystore.jceks").exists());
        Properties conf = new Properties();
        conf.load(Files.newInputStreamSupplier(DeployitConfiguration.DEFAULT_CONFIGURATION_FILE).getInput());
        assertEquals(Integer.toString(port), conf.getProperty("http.port"));
        assertThat(conf.getProperty("admin.password"), containsString("{b64}"));

        Server.start(DeployitOptions.parseCommandLine(new String[0]));
        String base = "http://127.0.0.1:" + port;
        assertThat(read(call(base + "/", "GET", null)), containsString("Deployit"));
        assertEquals(401, call(base + "/deployit/server/info", "GET", null).getResponseCode());
        assertEquals(401, call(base + "/deployit/server/info", "GET", "admin:wrong").getResponseCode());
        assertThat(read(call(base + "/deployit/server/info", "GET", "admin:admin")), containsString("<version>" + ReleaseInfo.getReleaseInfo().getVersion()));
        assertEquals(204, call(base + "/deployit/server/gc", "POST", "admin:admin").getResponseCode());

        // the request filters: no OPTIONS, and error codes hidden from clients that ask so
        assertEquals(405, call(base + "/deployit/server/info", "OPTIONS", "admin:admin").getResponseCode());
        HttpURLConnection hidden = call(base + "/deployit/server/info", "GET", null, "X-Want-Ok-Status", "true");
        assertEquals(207, hidden.getResponseCode());
        assertEquals("401", hidden.getHeaderField("X-Original-Status"));

        assertEquals(204, call(base + "/deployit/server/shutdown", "POST", "admin:admin").getResponseCode());
        for (int i = 0; i < 100 && !portFree(port); i++) {
            Thread.sleep(100);
        }
        assertTrue("the server stops", portFree(port));
    }

    private static HttpURLConnection call(String url, String method, String credentials, String... header) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (credentials != null) {
            connection.setRequestProperty("Authorization", "Basic " + DatatypeConverter.printBase64Binary(credentials.getBytes("UTF-8")));
        }
        if (header.length == 2) {
            connection.setRequestProperty(header[0], header[1]);
        }
        return connection;
    }

    private static String read(HttpURLConnection connection) throws Exception {
        assertEquals(200, connection.getResponseCode());
        return new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    private static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    private static boolean portFree(int port) {
        try {
            new ServerSocket(port).close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
