/*
 * Starts one server for the class, then drives the Cli against it by host and port options. One
 * test checks where the login comes from: it swaps the Cli's static console reader for one fed
 * fixed input and writes a cli.conf. The other writes a Jython script to ext/deploy.py, which runs
 * when the Cli creates an interpreter. The script stores its results in the static map so the test
 * can assert on them after the Cli returns.
 */
package com.torrotro.deployit.cli;

import static com.torrotro.deployit.TestServer.admin;
import static com.torrotro.deployit.service.importer.ImportFixture.MANIFEST;
import static com.torrotro.deployit.service.importer.ImportFixture.PROPERTIES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jline.console.ConsoleReader;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.common.base.Charsets;
import com.google.common.collect.Maps;
import com.google.common.io.Files;
import com.torrotro.deployit.TestServer;
import com.torrotro.deployit.cli.api.legacy.TaskInfo;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.service.importer.ImportFixture;
import com.torrotro.deployit.util.GuavaFiles;

/**
 * The Cli, logged in by options, runs ext/deploy.py against a server started here: the script deploys and undeploys
 * a package through the engine API, runs a control task and a discovery, and leaves what came back in {@link #came}.
 */
public class CliScriptTest {

    /**
     * Static so the script can reach it by importing this class. The script writes each result
     * under a key, and the test reads the keys afterwards.
     */
    public static final Map<String, Object> came = Maps.newHashMap();

    /**
     * A format string with two %s slots: the quoted path of the package to upload and the quoted
     * target directory whose entries are counted after the deploy.
     */
    private static final String SCRIPT = "from com.torrotro.deployit.cli import CliScriptTest\n"
            + "from com.torrotro.deployit.plugin.overthere import Host\n"
            + "from java.io import File\n"
            + "came = CliScriptTest.came\n"
            + "came['packages'] = deployit.listImportablePackages()\n"
            + "came['uploaded'] = deployit.importPackage(%s).id\n"
            + "d = deployment.prepareInitial(deployit.importPackage('app-1.0.dar').id, 'Environments/Dev')\n"
            + "d = deployment.validate(deployment.generateAllDeployeds(d))\n"
            + "came['validations'] = d.validations\n"
            + "task = deployment.deploy(d)\n"
            + "deployit.startTaskAndWait(task.id)\n"
            + "came['deployed'] = deployit.retrieveTaskInfo(task.id)\n"
            + "came['files'] = len(File(%s).list())\n"
            + "task = deployment.undeploy(d.deployedApplication.id)\n"
            + "deployit.startTaskAndWait(task.id)\n"
            + "came['undeployed'] = deployit.retrieveTaskInfo(task.id)\n"
            + "deployit.executeControlTask('status', Host(id='Infrastructure/host'))\n"
            + "came['found'] = deployit.discover(Host(id='Infrastructure/found'))\n"
            + "came['unfinished'] = deployit.listUnfinishedTasks()\n";

    private static String port;

    @BeforeClass
    public static void startServer() throws Exception {
        port = TestServer.start().replaceAll(".*:", "");
    }

    @Test
    public void theLoginComesFromTheOptionsThenTheFileThenThePrompt() throws Exception {
        // the right login at the prompt, asked for only when neither the options nor the file give one
        Field console = Cli.class.getDeclaredField("consoleReader");
        console.setAccessible(true);
        // The static console reader is replaced by reflection so the prompt reads admin twice, as
        // user and password, and its output is thrown away.
        console.set(null, new ConsoleReader(new ByteArrayInputStream("admin\nadmin\n".getBytes("UTF-8")), new ByteArrayOutputStream()));
        File file = new File("conf", "cli.conf");
        Files.write("cli.username=admin\ncli.password=wrong\n", file, Charsets.UTF_8);
        try {
            // The admin password given in the options is used over the wrong one in the file, so
            // this login succeeds.
            new Cli(CliOptions.parse("-host", "127.0.0.1", "-port", port, "-username", "admin", "-password", "admin", "-q"));
            try {
                // Without login options the file is used, and its wrong password must make the Cli
                // throw.
                new Cli(CliOptions.parse("-host", "127.0.0.1", "-port", port, "-q"));
                fail("the file's wrong password is used");
            } catch (RuntimeException expected) {
            }
        } finally {
            file.delete();
        }
        // With the file deleted, only the prompt is left, and its admin/admin must log in.
        new Cli(CliOptions.parse("-host", "127.0.0.1", "-port", port, "-q"));
    }

    @Test
    public void deploysUndeploysControlsAndDiscoversFromAScript() throws Exception {
        File target = Files.createTempDir();
        // Dev holds the host and a dictionary that points both generic file and resource targets
        // at the temporary directory, so the script can count the deployed files there.
        admin("POST", "/deployit/repository/ci/Infrastructure/host", "<ci type=\"overthere.Host\"><tags><value>web</value><value>db</value></tags></ci>", 201);
        admin("POST", "/deployit/repository/ci/Environments/dict", "<ci type=\"udm.Dictionary\"><entries><entry key=\"db.url\">db</entry>"
                + "<entry key=\"generic.DeployedFile.targetDirectory\">" + target + "</entry>"
                + "<entry key=\"generic.DeployedResource.targetDirectory\">" + target + "</entry></entries></ci>", 201);
        admin("POST", "/deployit/repository/ci/Environments/Dev", "<ci type=\"udm.Environment\"><members><value>Infrastructure/host</value></members>"
                + "<dictionaries><value>Environments/dict</value></dictionaries></ci>", 201);
        ImportFixture packages = new ImportFixture();
        packages.packages = new File("importablePackages");
        packages.packages.mkdir();
        // app-1.0 goes into the server's importable packages directory, where it is listed and
        // imported by name. app-2.0 is written to the working directory and uploaded from its
        // absolute path.
        packages.dar("app-1.0.dar", String.format(MANIFEST, "app", "1.0"), "config/app.properties", PROPERTIES);
        packages.packages = new File(".");
        File local = packages.dar("app-2.0.dar", String.format(MANIFEST, "app", "2.0"), "config/app.properties", PROPERTIES).getAbsoluteFile();
        new File("ext").mkdir();
        // Both paths are wrapped in single quotes so they become Python string literals in the
        // script.
        Files.write(String.format(SCRIPT, "'" + local + "'", "'" + target + "'"), new File("ext", "deploy.py"), Charsets.UTF_8);
        try {
            new Cli(CliOptions.parse("-host", "127.0.0.1", "-port", port, "-username", "admin", "-password", "admin", "-q")).getNewInterpreter();
        } finally {
            // ext is deleted even when the Cli throws, so the script is not left behind in the
            // working directory.
            GuavaFiles.deleteRecursively(new File("ext"));
        }

        assertEquals(Arrays.asList("app-1.0.dar"), came.get("packages"));
        assertEquals("Applications/app/2.0", came.get("uploaded"));
        assertEquals(0, ((List<?>) came.get("validations")).size());
        assertEquals("DONE", ((TaskInfo) came.get("deployed")).getTaskState().getState().name());
        // The deploy left two files in the target. After the undeploy the directory is empty, and
        // the deployed application no longer exists in Dev.
        assertEquals(2, came.get("files"));
        assertEquals("DONE", ((TaskInfo) came.get("undeployed")).getTaskState().getState().name());
        assertEquals(0, target.list().length);
        List<?> found = (List<?>) came.get("found");
        // The discovery result lists the host itself first and then an item of type
        // generic.Container.
        assertEquals("Infrastructure/found", ((ConfigurationItem) found.get(0)).getId());
        assertEquals("generic.Container", ((ConfigurationItem) found.get(1)).getType().toString());
        assertTrue(((List<?>) came.get("unfinished")).isEmpty());
        admin("GET", "/deployit/repository/exists/Environments/Dev/app", null, 404);
        target.delete();
    }
}
