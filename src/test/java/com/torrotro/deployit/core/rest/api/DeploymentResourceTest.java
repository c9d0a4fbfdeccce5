/*
 * Drives whole deployments over REST against the shared test server, with files written to real
 * directories under "deployed". Setup creates the application and its two versions once. Each test
 * then builds its own environment, so tests never share a target directory. A deployment goes
 * prepare, generate, validate, deploy, and then its task is started, polled until it stops
 * executing, and archived. The last test instead runs an Engine in-process and writes its task
 * through the XML writers.
 */
package com.torrotro.deployit.core.rest.api;

import static com.torrotro.deployit.TestServer.admin;
import static com.torrotro.deployit.TestServer.call;
import static com.torrotro.deployit.TestServer.read;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.thoughtworks.xstream.converters.Converter;
import com.torrotro.deployit.TestServer;
import com.torrotro.deployit.core.rest.xml.StepStateWriter;
import com.torrotro.deployit.core.rest.xml.TaskStateWriter;
import com.torrotro.deployit.engine.tasker.Engine;
import com.torrotro.deployit.engine.tasker.TaskSpecification;
import com.torrotro.deployit.engine.xml.XStreamReaderWriter;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.task.Task;

/**
 * Deployments and their tasks over REST, as admin: /deployit/deployment and /deployit/task. Version 1.0 and 2.0 of
 * Applications/app hold a generic.File and a generic.Resource; each environment has a host and a dictionary giving
 * the deployeds' targetDirectory.
 */
public class DeploymentResourceTest {

    /**
     * The absolute form, so the paths put into dictionaries match the paths the steps report in
     * their messages.
     */
    private static File work;

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        work = new File("deployed").getAbsoluteFile();
        work.mkdir();
        admin("POST", "/deployit/repository/ci/Applications/app", "<ci type=\"udm.Application\"/>", 201);
        version("1.0");
        version("2.0");
    }

    /**
     * Creates one deployment package holding a generic.Resource named config with value "config
     * <version>". It also uploads a generic.File named readme.txt whose content is "file
     * <version>".
     */
    private static void version(String version) throws Exception {
        String id = "Applications/app/" + version;
        admin("POST", "/deployit/repository/ci/" + id, "<ci type=\"udm.DeploymentPackage\"><application>Applications/app</application></ci>", 201);
        admin("POST", "/deployit/repository/ci/" + id + "/config", "<ci type=\"generic.Resource\"><value>config " + version + "</value></ci>", 201);
        // A multipart body with boundary "b". The first part is the artifact's XML, and the second
        // is the file's bytes; "--b--" closes the body.
        String body = "--b\r\nContent-Disposition: form-data; name=\"artifact\"\r\nContent-Type: application/xml\r\n\r\n"
                + "<artifact type=\"generic.File\" filename=\"readme.txt\"/>\r\n--b\r\nContent-Disposition: form-data; name=\"data\"; "
                + "filename=\"readme.txt\"\r\nContent-Type: application/octet-stream\r\n\r\nfile " + version + "\r\n--b--\r\n";
        // Uses a raw connection so the multipart Content-Type header, given as the last name and
        // value, can go with the streamed body.
        HttpURLConnection connection = call("POST", "/deployit/repository/ci/" + id + "/readme.txt", "admin:admin", null, "Content-Type", "multipart/form-data; boundary=b");
        // HttpURLConnection only allows getOutputStream once output is enabled.
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        // Expects 201 once the artifact is created.
        read(connection, 201);
    }

    /** An environment with its own host (deployeds are kept under their host); the file goes to fileDir (or else with the resource), the resource to the directory it gives. */
    private static File environment(String name, String fileDir) throws Exception {
        // Each environment gets its own subdirectory, so files from different tests cannot mix.
        File target = new File(work, name);
        target.mkdir();
        admin("POST", "/deployit/repository/ci/Infrastructure/" + name, "<ci type=\"overthere.Host\"/>", 201);
        // Dictionary keys are type.property, so every DeployedFile and DeployedResource gets its
        // targetDirectory from here. With fileDir null both go to target; with a fileDir the file
        // alone goes elsewhere.
        admin("POST", "/deployit/repository/ci/Environments/" + name + "-dict", "<ci type=\"udm.Dictionary\"><entries>"
                + "<entry key=\"generic.DeployedFile.targetDirectory\">" + (fileDir == null ? target.getPath() : fileDir) + "</entry>"
                + "<entry key=\"generic.DeployedResource.targetDirectory\">" + target.getPath() + "</entry></entries></ci>", 201);
        admin("POST", "/deployit/repository/ci/Environments/" + name, "<ci type=\"udm.Environment\"><members><value>Infrastructure/" + name + "</value></members>"
                + "<dictionaries><value>Environments/" + name + "-dict</value></dictionaries></ci>", 201);
        return target;
    }

    /** Prepares the initial deployment of 1.0 with all deployeds, validates it and registers its task; gives the task id. */
    private static String deploy(String environment) throws Exception {
        // Each response body is posted unchanged as the next request: the prepared deployment,
        // then the one with all deployeds generated, then the validated one, and finally the task
        // info.
        String deployment = admin("GET", "/deployit/deployment/prepare/initial?version=Applications/app/1.0&environment=Environments/" + environment, null, 200);
        deployment = admin("POST", "/deployit/deployment/generate/all", deployment, 200);
        assertThat(deployment, containsString("type=\"generic.DeployedFile\""));
        return taskId(admin("POST", "/deployit/deployment/deploy", admin("POST", "/deployit/deployment/validate", deployment, 200), 200));
    }

    private static String taskId(String taskInfo) {
        // Takes the id attribute of task-info. If there is no match, find is false and group
        // throws IllegalStateException, so the test fails there.
        Matcher matcher = Pattern.compile("task-info id=\"([^\"]+)\"").matcher(taskInfo);
        matcher.find();
        return matcher.group(1);
    }

    /** Starts the task and waits until it no longer executes; gives its steps. */
    private static String run(String taskId) throws Exception {
        admin("POST", "/deployit/task/" + taskId + "/start", null, 202);
        // Polls at most 500 times, 20 ms apart (about 10 seconds). The loop ends early once the
        // state is no longer EXECUTING, and the steps are fetched either way.
        for (int i = 0; i < 500 && admin("GET", "/deployit/task/" + taskId, null, 200).contains("<state>EXECUTING</state>"); i++) {
            Thread.sleep(20);
        }
        return admin("GET", "/deployit/task/" + taskId + "/steps", null, 200);
    }

    private static String content(File dir, String name) throws Exception {
        return Files.toString(new File(dir, name), Charsets.UTF_8);
    }

    @Test
    public void deploysAVersion() throws Exception {
        File target = environment("Dev", null);
        String taskId = deploy("Dev");
        String steps = run(taskId);
        assertThat(steps, containsString("<state>EXECUTED</state>"));
        // The step message carries the target path in the form File.toString gives.
        assertThat(steps, containsString("Copied readme.txt to " + target));
        assertEquals("file 1.0", content(target, "readme.txt"));
        // The resource is written with a trailing newline; the copied file keeps its content
        // exactly.
        assertEquals("config 1.0\n", content(target, "config"));
        // Archiving answers 204. After that the task reads as DONE, and the deployed application
        // Environments/Dev/app records the version.
        admin("POST", "/deployit/task/" + taskId + "/archive", null, 204);
        assertThat(admin("GET", "/deployit/task/" + taskId, null, 200), containsString("<state>DONE</state>"));
        assertThat(admin("GET", "/deployit/repository/ci/Environments/Dev/app", null, 200), containsString("<version>Applications/app/1.0</version>"));
    }

    @Test
    public void upgradesAndUndeploys() throws Exception {
        File target = environment("Up", null);
        String taskId = deploy("Up");
        run(taskId);
        admin("POST", "/deployit/task/" + taskId + "/archive", null, 204);

        // An upgrade is prepared from the existing deployed application rather than from an
        // environment. It goes straight to deploy, without generate or validate.
        String deployment = admin("GET", "/deployit/deployment/prepare/upgrade?version=Applications/app/2.0&deployedApplication=Environments/Up/app", null, 200);
        assertThat(deployment, containsString("upgrade=\"true\""));
        taskId = taskId(admin("POST", "/deployit/deployment/deploy", deployment, 200));
        // The file already exists from 1.0, so the step reports a replace instead of a copy.
        assertThat(run(taskId), containsString("Replaced readme.txt in " + target));
        assertEquals("file 2.0", content(target, "readme.txt"));
        admin("POST", "/deployit/task/" + taskId + "/archive", null, 204);
        assertThat(admin("GET", "/deployit/repository/ci/Environments/Up/app", null, 200), containsString("<version>Applications/app/2.0</version>"));

        taskId = taskId(admin("POST", "/deployit/deployment/undeploy/Environments/Up/app", null, 200));
        assertThat(run(taskId), containsString("<state>EXECUTED</state>"));
        // Undeploying removes both deployeds, leaving the environment's directory empty.
        assertEquals(0, target.list().length);
        admin("POST", "/deployit/task/" + taskId + "/archive", null, 204);
        // Once the undeploy task is archived, the deployed application no longer exists, so the
        // exists check answers 404.
        admin("GET", "/deployit/repository/exists/Environments/Up/app", null, 404);
    }

    @Test
    public void aFailingStepStopsTheTaskWhichRunsOnAfterItIsSkipped() throws Exception {
        // The file is aimed at work/missing, which is never created, so its copy step fails while
        // the resource still goes to target.
        File target = environment("Bad", new File(work, "missing").getPath());
        String taskId = deploy("Bad");
        String steps = run(taskId);
        assertThat(steps, containsString("<state>STOPPED</state>"));
        // Finds the failed step's nr attribute, with its description between nr and state. Only a
        // single digit is matched, so this works for step numbers 0 to 9.
        Matcher failed = Pattern.compile("nr=\"(\\d)\">\\s*<description>[^<]*</description>\\s*<state>FAILED</state>").matcher(steps);
        assertTrue(failed.find());
        // Marking the failed step to skip answers with its new SKIP state. The second run then
        // goes on past it.
        assertThat(admin("POST", "/deployit/task/" + taskId + "/skip/" + failed.group(1), null, 200), containsString("<state>SKIP</state>"));
        steps = run(taskId);
        assertThat(steps, containsString("<state>EXECUTED</state>"));
        assertThat(steps, containsString("<state>SKIPPED</state>"));
        // Despite the failed file step, the resource was still written.
        assertEquals("config 1.0\n", content(target, "config"));
        admin("POST", "/deployit/task/" + taskId + "/archive", null, 204);
        // The archived task keeps the one failure from its first run.
        assertThat(admin("GET", "/deployit/task/" + taskId, null, 200), containsString("<failureCount>1</failureCount>"));
    }

    @Test
    public void cancelsATask() throws Exception {
        environment("Cancel", null);
        String taskId = deploy("Cancel");
        // Cancelled before it was ever started; a cancelled task no longer appears among the
        // current tasks.
        admin("POST", "/deployit/task/" + taskId + "/cancel", null, 204);
        assertThat(admin("GET", "/deployit/task/" + taskId, null, 200), containsString("<state>CANCELLED</state>"));
        assertThat(admin("GET", "/deployit/task/current/all", null, 200), not(containsString(taskId)));
    }

    @Test
    public void listsUnfinishedTasks() throws Exception {
        environment("Unfinished", null);
        String taskId = deploy("Unfinished");
        // A registered but unstarted task is already listed as current.
        assertThat(admin("GET", "/deployit/task/current", null, 200), containsString("<task-info id=\"" + taskId + "\">"));
        assertThat(admin("GET", "/deployit/task/current/all", null, 200), containsString(taskId));
        // Cancelled at the end so it does not stay among the unfinished tasks that other tests
        // list.
        admin("POST", "/deployit/task/" + taskId + "/cancel", null, 204);
    }

    @Test
    public void writesTaskXmlThroughTheTaskAndStepWriters() throws Exception {
        // A single step that logs one line and succeeds, so the written XML has one step with a
        // log.
        Step step = new Step() {
            public int getOrder() { return 1; }
            public String getDescription() { return "Greet"; }
            public StepExitCode execute(ExecutionContext ctx) {
                ctx.logOutput("hello");
                return StepExitCode.SUCCESS;
            }
        };
        TaskSpecification specification = new TaskSpecification("Greeting", "admin", Lists.newArrayList(step));
        specification.getMetadata().put("application", "app");
        // Runs in this JVM, apart from the server; the task is registered, then executed.
        Engine engine = new Engine(null);
        Task task = engine.register(specification);
        engine.execute(task.getId());
        // Polls at most 100 times, 10 ms apart (about one second), until the state is EXECUTED.
        for (int i = 0; i < 100 && !task.getState().name().equals("EXECUTED"); i++) {
            Thread.sleep(10);
        }
        XStreamReaderWriter xml = new XStreamReaderWriter();
        xml.setConverters(Arrays.<Converter>asList(new TaskStateWriter(), new StepStateWriter()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only the task, its class and the output stream are given; the other arguments are null.
        xml.writeTo(task, task.getClass(), null, null, null, null, out);
        String written = out.toString("UTF-8");
        // With one step run, currentStepNr and nrSteps are both 1 and there are no failures.
        assertThat(written, containsString("<task id=\"" + task.getId() + "\" state=\"EXECUTED\" owner=\"admin\" currentStepNr=\"1\" nrSteps=\"1\" failureCount=\"0\">"));
        assertThat(written, containsString("<description>Greeting</description>"));
        assertThat(written, containsString("<entry key=\"application\">app</entry>"));
        assertThat(written, containsString("<step state=\"DONE\" failureCount=\"0\">"));
        // logOutput stores each line with a trailing newline.
        assertThat(written, containsString("<log>hello\n</log>"));
        // The step list must be written with its steps, never as an empty element.
        assertFalse(written.contains("<steps/>"));
    }
}
