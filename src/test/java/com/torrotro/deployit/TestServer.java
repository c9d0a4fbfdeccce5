package com.torrotro.deployit;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Scanner;

import javax.xml.bind.DatatypeConverter;

import com.torrotro.deployit.setup.Setup;
import com.torrotro.deployit.util.GuavaFiles;

/**
 * A fresh install in the tests' working directory: setup answered at its prompts, then the server
 * started on a free port. One server a JVM (each test class runs in its own JVM).
 */
public class TestServer {

    public static String base;

    /** Runs the setup (not the simple one, to choose a free port) and starts the server. */
    public static String start() throws Exception {
        for (String dir : new String[]{"conf", "repository", "importablePackages"}) {
            if (new File(dir).exists()) {
                GuavaFiles.deleteRecursively(new File(dir));
            }
        }
        int port = freePort();
        // not simple; no SSL; bind address; a port that is no number, then the port; the rest defaults
        setup("no\nno\n127.0.0.1\nabc\n" + port + "\n\n\n\n\n\n\n\n");
        Server.start(DeployitOptions.parseCommandLine(new String[0]));
        base = "http://127.0.0.1:" + port;
        return base;
    }

    public static void setup(String answers) throws Exception {
        InputStream stdin = System.in;
        System.setIn(new ByteArrayInputStream(answers.getBytes("UTF-8")));
        try {
            Setup.setup(DeployitOptions.parseCommandLine(new String[]{"-setup"}));
        } finally {
            System.setIn(stdin);
        }
    }

    /** A request to path (under the server) as the given "user:password", or none when null; the body is sent as XML. */
    public static HttpURLConnection call(String method, String path, String credentials, String body, String... headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setRequestMethod(method);
        if (credentials != null) {
            connection.setRequestProperty("Authorization", "Basic " + DatatypeConverter.printBase64Binary(credentials.getBytes("UTF-8")));
        }
        for (int i = 0; i + 1 < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/xml");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        return connection;
    }

    /** The body of a response with the expected status. */
    public static String read(HttpURLConnection connection, int expectedStatus) throws Exception {
        assertEquals(expectedStatus, connection.getResponseCode());
        InputStream in = expectedStatus < 400 ? connection.getInputStream() : connection.getErrorStream();
        if (in == null) {
            return "";
        }
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    public static String admin(String method, String path, String body, int expectedStatus) throws Exception {
        return read(call(method, path, "admin:admin", body), expectedStatus);
    }

    /** A user name/"secret" in a role of that name, which holds login and, on the item id, the given permissions. */
    public static void user(String name, String id, String... permissions) throws Exception {
        admin("POST", "/deployit/security/user/" + name, "<user><password>secret</password></user>", 201);
        admin("PUT", "/deployit/security/role/" + name, null, 204);
        admin("PUT", "/deployit/security/role/" + name + "/" + name, null, 204);
        String granted = "";
        for (String permission : permissions) {
            granted += "<permission>" + permission + "</permission>";
        }
        admin("PUT", "/deployit/security/granted-permissions/global", grant(name, "<permission>login</permission>"), 200);
        admin("PUT", "/deployit/security/granted-permissions/" + id, grant(name, granted), 200);
    }

    private static String grant(String role, String permissions) {
        return "<role-permissions><role-permission><role name=\"" + role + "\"/>" + permissions + "</role-permission></role-permissions>";
    }

    private static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    public static boolean portFree(int port) {
        try {
            new ServerSocket(port).close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
