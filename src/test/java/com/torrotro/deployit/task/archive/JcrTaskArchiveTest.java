/*
 * Runs tasks through an Engine that stores them in a JcrTaskArchive, then reads them back from the
 * archive. The archive sits on a test repository started in a fresh temp folder for each test and
 * stopped after it. One test executes, waits for and archives a deployment, cancels a second one,
 * and checks the stored task, its step log and the search filters. The other cancels a task that
 * never ran. Every task has one RepositoryUpdateStep, and deployment() fills the metadata with
 * task type, environment and application details.
 */
package com.torrotro.deployit.task.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrotro.deployit.engine.api.execution.StepExecutionState;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;
import com.torrotro.deployit.engine.tasker.Engine;
import com.torrotro.deployit.engine.tasker.Task;
import com.torrotro.deployit.engine.tasker.TaskSpecification;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.jcr.TestRepository;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.task.ArchivedTaskSearchParameters;
import com.torrotro.deployit.task.step.RepositoryUpdateStep;

import java.util.Calendar;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tasks run by the engine, archived in and searched back from a Jackrabbit repository in a temp dir.
 */
public class JcrTaskArchiveTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private JcrTaskArchive archive;
    private Engine engine;

    @Before
    public void startRepository() throws Exception {
        // JUnit applies the temp folder rule before @Before methods run, so the folder exists here
        // and each test gets a new repository.
        archive = new JcrTaskArchive(new JcrTemplate(TestRepository.start(tmp.newFolder("repo"))));
        // The engine writes into this archive, which is why tasks handled through engine.archive
        // and engine.cancel can be read back through archive.
        engine = new Engine(archive);
    }

    @After
    public void stopRepository() {
        TestRepository.stop();
    }

    @Test
    public void archivedDeploymentIsFoundWithItsSteps() throws Exception {
        Task task = engine.register(deployment("Environments/dev/web", "app", "1.0"));
        engine.execute(task.getId());
        // execute is not awaited, so the test polls while the state is EXECUTING: at most 500
        // checks 10 ms apart, about 5 seconds. If the task is still running after that, the checks
        // below fail instead of the loop hanging.
        for (int i = 0; i < 500 && task.getState() == TaskExecutionState.EXECUTING; i++) {
            Thread.sleep(10);
        }
        engine.archive(task.getId());
        // A second deployment, to another environment, is registered and cancelled without ever
        // being executed.
        engine.cancel(engine.register(deployment("Environments/prod", "app", "1.0")).getId());

        TaskWithSteps found = archive.getTask(task.getId());
        assertEquals(TaskExecutionState.DONE, found.getState());
        assertEquals("Initial deployment", found.getDescription());
        assertEquals("Environments/dev/web", found.getMetadata().get("environment_id"));
        assertEquals(StepExecutionState.DONE, found.getSteps().get(0).getState());
        // The step log is stored with the task: one line, with its trailing newline.
        assertEquals("Updating the repository... OK\n", found.getSteps().get(0).getLog());

        Calendar today = Calendar.getInstance();
        // Both bounds are the current time, taken after the task was created, so the match relies
        // on dates being compared by day. thatCompleted leaves out the cancelled prod task, and
        // even without loaded steps the step count is still reported.
        Collection<ArchivedTask> done = archive.searchTasksWithoutLoadingSteps(new ArchivedTaskSearchParameters()
                .toEnvironment("Environments/dev/web").forApplication("Applications/app").createdBetween(today, today).thatCompleted());
        assertEquals(1, done.size());
        assertEquals(1, done.iterator().next().getNrSteps());
        // A search by environment alone also returns a cancelled task.
        Collection<ArchivedTask> prod = archive.searchTasks(new ArchivedTaskSearchParameters().toEnvironment("Environments/prod"));
        assertEquals(TaskExecutionState.CANCELLED, prod.iterator().next().getState());
        assertEquals(1, prod.size());
        // Each environment id appears once across both tasks; comparing as sets ignores order.
        assertEquals(Sets.newHashSet("Environments/dev/web", "Environments/prod"), Sets.newHashSet(archive.getAllEnvironments()));
    }

    @Test
    public void cancelledTaskThatNeverStartedIsArchived() {
        // This task carries only a task type, with no environment or application metadata.
        TaskSpecification spec = new TaskSpecification("Control", "admin", Lists.<Step>newArrayList(new RepositoryUpdateStep()));
        spec.getMetadata().put("taskType", "CONTROL");
        Task task = engine.register(spec);
        engine.cancel(task.getId());

        TaskWithSteps found = archive.getTask(task.getId());
        assertEquals(TaskExecutionState.CANCELLED, found.getState());
        // Cancelled before it was ever executed, so it has no start date, and its step below stays
        // PENDING.
        assertNull(found.getStartDate());
        assertEquals(StepExecutionState.PENDING, found.getSteps().get(0).getState());
        // The repository is new for this test, so the only id present is this task's.
        assertEquals(Lists.newArrayList(task.getId()), archive.getAllTaskIds());
    }

    private static TaskSpecification deployment(String environmentId, String application, String version) {
        TaskSpecification spec = new TaskSpecification("Initial deployment", "admin", Lists.<Step>newArrayList(new RepositoryUpdateStep()));
        spec.getMetadata().put("taskType", "INITIAL");
        spec.getMetadata().put("environment_id", environmentId);
        // Keeps the last path segment: Environments/dev/web gives web and Environments/prod gives
        // prod. An id with no slash gives the whole id, since lastIndexOf returns -1.
        spec.getMetadata().put("environment", environmentId.substring(environmentId.lastIndexOf('/') + 1));
        spec.getMetadata().put("application", application);
        spec.getMetadata().put("version", version);
        return spec;
    }
}
