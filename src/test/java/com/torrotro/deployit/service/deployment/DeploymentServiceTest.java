/*
 * Runs deployments end to end: a fresh repository is started per test, an admin is logged in, and
 * the services and task engine are built on top. Setup creates a host, a dictionary and an
 * environment, and version 1.0 of an application with a readme.txt file and a config resource,
 * both containing a {{greeting}} placeholder. Each test builds a DeployedApplication through
 * newDeployment or deployment. It turns that into a task specification, registers and executes it
 * with run, and checks the files in the target folder, the step logs and the repository.
 * Repository changes are checked after engine.archive, after cancel, or, for the rollback test,
 * after the rollback task is archived.
 */
package com.torrotro.deployit.service.deployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.deployit.deployment.planner.Planner;
import com.torrotro.deployit.engine.api.execution.StepExecutionState;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.replacer.Placeholders;
import com.torrotro.deployit.engine.tasker.Engine;
import com.torrotro.deployit.engine.tasker.Task;
import com.torrotro.deployit.engine.tasker.TaskSpecification;
import com.torrotro.deployit.engine.tasker.TaskStep;
import com.torrotro.deployit.io.DerivedArtifactFile;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.jcr.TestRepository;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Application;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.DeploymentPackage;
import com.torrotro.deployit.plugin.api.udm.Dictionary;
import com.torrotro.deployit.plugin.api.udm.Environment;
import com.torrotro.deployit.plugin.api.udm.Version;
import com.torrotro.deployit.plugin.api.udm.artifact.DerivedArtifact;
import com.torrotro.deployit.plugin.generic.Resource;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.deployit.repository.JcrRepositoryService;
import com.torrotro.deployit.repository.RepositoryServiceHolder;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.repository.WorkDirFactory;
import com.torrotro.deployit.server.api.util.IdGenerator;
import com.torrotro.deployit.service.replacement.MustachePlaceholderScanner;
import com.torrotro.deployit.task.archive.JcrTaskArchive;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.overthere.local.LocalFile;

/**
 * Deployments of a generic.File and a generic.Resource to a host through the real services, engine and script
 * steps, on a Jackrabbit repository in a temp dir. The dictionary gives the deployeds' targetDirectory and the
 * resource's value.
 */
public class DeploymentServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Shared with the helpers; each test gets a new one from setUp.
     */
    private JcrRepositoryService repository;
    private WorkDirFactory workDirs;
    private Engine engine;
    private DeployedService deployedService;
    private DeploymentService deploymentService;
    private File target;

    @BeforeClass
    public static void boot() {
        LocalBooter.boot();
    }

    @Before
    public void setUp() throws Exception {
        JcrTemplate jcrTemplate = new JcrTemplate(TestRepository.start(tmp.newFolder("repo")));
        repository = new JcrRepositoryService(jcrTemplate, PasswordEncrypter.getInstance());
        // The holder instance is discarded, so the call is made for its effect of making this
        // repository reachable through the holder.
        new RepositoryServiceHolder().setRepositoryService(repository);
        SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken("admin", "admin"));
        workDirs = new WorkDirFactory(tmp.newFolder("work"));
        TypeCalculator calculator = new TypeCalculator();
        deployedService = new DeployedService(new DeployedGenerator(repository, calculator), calculator);
        deploymentService = new DeploymentService(new Planner());
        engine = new Engine(new JcrTaskArchive(jcrTemplate));

        target = tmp.newFolder("target");
        Host host = ci(Host.class, "Infrastructure/host");
        Dictionary dictionary = ci(Dictionary.class, "Environments/dictionary");
        // Keys of the form type.property give every DeployedFile and DeployedResource the target
        // folder as its targetDirectory.
        dictionary.getEntries().put("generic.DeployedFile.targetDirectory", target.getPath());
        dictionary.getEntries().put("generic.DeployedResource.targetDirectory", target.getPath());
        // Fills {{greeting}}: "{{greeting}} file 1" becomes "hello file 1" in the deployed file.
        dictionary.getEntries().put("greeting", "hello");
        Environment env = ci(Environment.class, "Environments/Dev");
        env.getMembers().add(host);
        env.getDictionaries().add(dictionary);
        // Created in one call; the environment refers to the host and dictionary created with it.
        repository.create(ci(Application.class, "Applications/app"), host, dictionary, env);
        createVersion("1.0", "{{greeting}} file 1", "{{greeting}} 1");
    }

    @After
    public void tearDown() {
        TestRepository.stop();
    }

    @Test
    public void deployUpgradeAndUndeploy() throws Exception {
        WorkDir workDir = workDirs.newWorkDir();
        // The work dir holding the version's artifact files is passed to both the deployment and
        // the task specification.
        Task task = run(deploymentService.getTaskSpecification(deploymentService.prepareInitialDeployment(newDeployment("1.0", workDir)), workDir));
        assertEquals(TaskExecutionState.EXECUTED, task.getState());
        assertEquals("hello file 1", read("readme.txt"));
        // The resource value "{{greeting}} 1" lands in the file "config" as "hello 1" followed by
        // a newline.
        assertEquals("hello 1\n", read("config"));
        assertTrue(logs(task).contains("Copied readme.txt to " + target + "\n"));
        // The deployed application is read back only after archiving, which is when the result is
        // stored.
        engine.archive(task.getId());
        DeployedApplication deployed = repository.read("Environments/Dev/app");
        assertEquals("Applications/app/1.0", deployed.getVersion().getId());
        assertEquals(2, deployed.getDeployeds().size());
        // By the time the task is archived, its work dir has been removed from disk.
        assertFalse(new File(workDir.getPath()).exists());

        // Version 2.0 has no placeholders, so its content is deployed as written.
        createVersion("2.0", "file 2", "config 2");
        WorkDir workDir2 = workDirs.newWorkDir();
        DeployedApplication existing = repository.read("Environments/Dev/app", workDir2);
        Version version = repository.read("Applications/app/2.0", workDir2);
        // The upgraded deployeds are the ones under the key true of the returned map.
        DeployedApplication upgrade = deployment(version, existing.getEnvironment(), deployedService.generateUpgradedDeployeds(version, existing).get(true));
        task = run(deploymentService.getTaskSpecification(deploymentService.prepareUpgradeDeployment(upgrade, existing), workDir2));
        assertEquals(TaskExecutionState.EXECUTED, task.getState());
        // The log says Replaced rather than Copied, showing the file was modified rather than
        // created.
        assertTrue(logs(task).contains("Replaced readme.txt in " + target + "\n"));
        assertEquals("file 2", read("readme.txt"));
        assertEquals("config 2\n", read("config"));
        engine.archive(task.getId());
        assertEquals("Applications/app/2.0", repository.<DeployedApplication>read("Environments/Dev/app").getVersion().getId());

        // Undeployment needs no work dir, since nothing is copied from a version.
        task = run(deploymentService.getTaskSpecification(deploymentService.prepareUndeployment(repository.<DeployedApplication>read("Environments/Dev/app"))));
        assertEquals(TaskExecutionState.EXECUTED, task.getState());
        // Both the readme.txt file and the config file are removed, leaving the target folder
        // empty.
        assertEquals(0, target.list().length);
        engine.archive(task.getId());
        assertFalse(repository.exists("Environments/Dev/app"));
        // The deployed for readme.txt had the id Infrastructure/host/readme.txt, under its host,
        // and is gone after the undeployment is archived.
        assertFalse(repository.exists("Infrastructure/host/readme.txt"));
    }

    @Test
    public void failingScriptStopsTheTaskAndACancelCommitsTheFinishedDeltasOnly() throws Exception {
        DeployedApplication app = newDeployment("1.0", workDirs.newWorkDir());
        // Registered without running, so its steps can be inspected and one deployed changed
        // before execution.
        Task task = engine.register(deploymentService.getTaskSpecification(deploymentService.prepareInitialDeployment(app)));
        Deployed<?, ?> second = null;
        for (Deployed<?, ?> deployed : app.getDeployeds()) {
            // Steps are looked up from 1; step 2's description ends with the id of the deployed it
            // handles, which is how the second deployed is found.
            if (task.getStep(2).getDescription().endsWith(deployed.getId())) {
                second = deployed;
            }
        }
        // The task works on the same deployed objects, so pointing one targetDirectory at a folder
        // that does not exist makes that step's script fail.
        second.getType().getDescriptor().getPropertyDescriptor("targetDirectory").set(second, new File(target, "missing").getPath());
        run(task);
        // The first step finished, the second failed, and the task stopped instead of going on.
        assertEquals(TaskExecutionState.STOPPED, task.getState());
        assertEquals(StepExecutionState.DONE, task.getStep(1).getState());
        assertEquals(StepExecutionState.FAILED, task.getStep(2).getState());
        assertTrue(task.getStep(2).getLog().contains("exited with code"));

        // Cancelling a stopped task stores only the deltas whose steps finished.
        engine.cancel(task.getId());
        assertEquals(TaskExecutionState.CANCELLED, task.getState());
        for (Deployed<?, ?> deployed : app.getDeployeds()) {
            // Only the deployed whose step failed is expected to be absent from the repository;
            // every other one exists.
            assertEquals(deployed != second, repository.exists(deployed.getId()));
        }
    }

    @Test
    public void rollbackOfAnExecutedDeploymentUndeploysIt() throws Exception {
        WorkDir workDir = workDirs.newWorkDir();
        Task task = run(deploymentService.getTaskSpecification(deploymentService.prepareInitialDeployment(newDeployment("1.0", workDir)), workDir));
        // Asked for on an executed but not yet archived task; afterwards that task is DONE and the
        // application is still in the repository.
        TaskSpecification rollback = new RollbackService(engine, deploymentService).rollback(task);
        assertEquals(TaskExecutionState.DONE, task.getState());
        assertTrue(repository.exists("Environments/Dev/app"));
        // The rollback specification is marked with the task type ROLLBACK in its metadata.
        assertEquals("ROLLBACK", rollback.getMetadata().get("taskType"));

        // Running the rollback undeploys: the target folder is emptied, and after archiving the
        // application is gone.
        Task rollbackTask = run(rollback);
        assertEquals(TaskExecutionState.EXECUTED, rollbackTask.getState());
        assertEquals(0, target.list().length);
        engine.archive(rollbackTask.getId());
        assertFalse(repository.exists("Environments/Dev/app"));
    }

    /**
     * The content is written to an upload work dir, placeholders are scanned from it, and the
     * package is created in the repository. The upload dir is deleted straight after, so later
     * deployments read the content back through the repository.
     */
    private void createVersion(String version, String fileContent, String resourceValue) throws Exception {
        WorkDir upload = workDirs.newWorkDir();
        LocalFile data = upload.newFile("readme.txt");
        Files.write(fileContent, new File(data.getPath()), Charsets.UTF_8);
        com.torrotro.deployit.plugin.generic.File file = ci(com.torrotro.deployit.plugin.generic.File.class, "Applications/app/" + version + "/readme.txt");
        file.setFile(data);
        // Records the mustache placeholders found in the file on the CI, such as greeting in
        // version 1.0.
        Placeholders.scanPlaceholders(file, new MustachePlaceholderScanner());
        Resource resource = ci(Resource.class, "Applications/app/" + version + "/config");
        resource.setValue(resourceValue);
        repository.create(ci(DeploymentPackage.class, "Applications/app/" + version), file, resource);
        upload.delete();
    }

    /**
     * Reads the version into the given work dir, then generates all deployeds for it in the
     * environment and keeps those under the key true.
     */
    private DeployedApplication newDeployment(String version, WorkDir workDir) {
        Version pkg = repository.read("Applications/app/" + version, workDir);
        Environment env = repository.read("Environments/Dev");
        return deployment(pkg, env, deployedService.generateAllDeployeds(pkg, env).get(true));
    }

    /**
     * The application is made without an id; IdGenerator.generateId derives it, and the tests
     * expect "Environments/Dev/app" from version and environment.
     */
    private DeployedApplication deployment(Version version, Environment env, List<ConfigurationItem> deployeds) {
        DeployedApplication app = ci(DeployedApplication.class, null);
        app.setVersion(version);
        app.setEnvironment(env);
        IdGenerator.generateId(app);
        for (ConfigurationItem deployed : deployeds) {
            // Each derived artifact gets its file from DerivedArtifactFile.create before being
            // added; the file is what the copy step deploys.
            if (deployed instanceof DerivedArtifact) {
                ((DerivedArtifact<?>) deployed).setFile(DerivedArtifactFile.create((DerivedArtifact<?>) deployed));
            }
            app.addDeployed((Deployed<?, ?>) deployed);
        }
        return app;
    }

    private Task run(TaskSpecification spec) throws InterruptedException {
        // Registers the specification with the engine and runs the resulting task.
        return run(engine.register(spec));
    }

    /**
     * Waits while the task is EXECUTING, at most 1000 polls of 10 ms, about 10 seconds, then
     * returns the task in whatever state it reached; callers assert the state.
     */
    private Task run(Task task) throws InterruptedException {
        engine.execute(task.getId());
        for (int i = 0; i < 1000 && task.getState() == TaskExecutionState.EXECUTING; i++) {
            Thread.sleep(10);
        }
        return task;
    }

    /**
     * Joins the logs of all steps in step order, so a test can search for a message without
     * knowing which step wrote it.
     */
    private static String logs(Task task) {
        StringBuilder logs = new StringBuilder();
        for (TaskStep step : task.getSteps()) {
            logs.append(step.getLog());
        }
        return logs.toString();
    }

    /**
     * Reads a deployed file from the target folder as UTF-8.
     */
    private String read(String name) throws Exception {
        return Files.toString(new File(target, name), Charsets.UTF_8);
    }

    /**
     * Creates the CI from its registered descriptor and sets its id, which may be null, as in
     * deployment.
     */
    private static <T extends ConfigurationItem> T ci(Class<T> type, String id) {
        T ci = DescriptorRegistry.getDescriptor(Type.valueOf(type)).newInstance();
        ci.setId(id);
        return ci;
    }
}
