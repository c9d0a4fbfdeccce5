/*
 * Exercises Engine's task lifecycle with an archive that only collects the tasks it is given.
 * register returns a PENDING task, execute runs its steps away from the test thread, and waitFor
 * polls until the task leaves EXECUTING. Archiving or cancelling a task hands it to the archive
 * list. TestStep records its name in the shared executed list, logs one line, can sleep, and
 * throws a set number of times before succeeding. Step numbers start at 1.
 */
package com.torrotro.deployit.engine;

import static com.google.common.collect.Lists.newArrayList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Lists;
import com.torrotro.deployit.engine.api.execution.StepExecutionState;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;
import com.torrotro.deployit.engine.spi.execution.ExecutionStateListener;
import com.torrotro.deployit.engine.spi.execution.StepExecutionStateEvent;
import com.torrotro.deployit.engine.spi.execution.TaskExecutionStateEvent;
import com.torrotro.deployit.engine.spi.execution.Transitions;
import com.torrotro.deployit.engine.tasker.Archive;
import com.torrotro.deployit.engine.tasker.Engine;
import com.torrotro.deployit.engine.tasker.Task;
import com.torrotro.deployit.engine.tasker.TaskSpecification;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.task.ArchivedTaskSearchParameters;

import java.util.Collection;
import java.util.List;

import org.junit.Test;

/**
 * The engine's runs and state transitions, with an archive that only keeps what it is given.
 */
public class EngineTest {

    /**
     * Receives every archived task; the search methods below ignore their parameters and return
     * this list.
     */
    private final List<TaskWithSteps> archived = newArrayList();
    private final Engine engine = new Engine(new Archive() {
        public void archive(TaskWithSteps task) {
            archived.add(task);
        }

        public Collection<TaskWithSteps> searchTasks(ArchivedTaskSearchParameters params) {
            return archived;
        }

        public Collection<TaskWithSteps> searchTasksWithoutLoadingSteps(ArchivedTaskSearchParameters params) {
            return archived;
        }
    });
    /**
     * Shared by all TestSteps of one test, since TestStep is an inner class; JUnit makes a new
     * test instance, and so a new list, per test.
     */
    private final List<String> executed = newArrayList();

    @Test
    public void runsStepsInOrderRecordingStateAndLog() throws Exception {
        Task task = engine.register(spec(new TestStep("a", 0), new TestStep("b", 0)));
        assertEquals(TaskExecutionState.PENDING, task.getState());

        runToEnd(task);
        assertEquals(TaskExecutionState.EXECUTED, task.getState());
        assertEquals(newArrayList("a", "b"), executed);
        // Step 2 is "b", given the 1-based numbering.
        assertEquals(StepExecutionState.DONE, task.getStep(2).getState());
        // The log holds the logOutput text followed by a newline.
        assertEquals("running a\n", task.getStep(1).getLog());
        assertNotNull(task.getStep(1).getCompletionDate());
        assertEquals(2, task.getCurrentStepNr());

        // Archiving moves the task to DONE, passes the very same object to the archive and removes
        // it from the engine.
        engine.archive(task.getId());
        assertEquals(TaskExecutionState.DONE, task.getState());
        assertSame(task, archived.get(0));
        assertNull(engine.getTask(task.getId()));
    }

    @Test
    public void stopsAtFailingStepAndResumesThere() throws Exception {
        // Step "b" fails once, then succeeds.
        Task task = engine.register(spec(new TestStep("a", 0), new TestStep("b", 1), new TestStep("c", 0)));
        runToEnd(task);
        assertEquals(TaskExecutionState.STOPPED, task.getState());
        assertEquals(StepExecutionState.FAILED, task.getStep(2).getState());
        // The thrown exception is written into the failing step's log.
        assertTrue(task.getStep(2).getLog().contains("IllegalStateException: b breaks"));
        // Step "c" is never reached after the failure.
        assertEquals(StepExecutionState.PENDING, task.getStep(3).getState());
        assertEquals(1, task.getFailureCount());

        // The second run resumes at "b", whose counter is now 0, and skips the done "a": a, b, b,
        // c.
        runToEnd(task);
        assertEquals(TaskExecutionState.EXECUTED, task.getState());
        assertEquals(newArrayList("a", "b", "b", "c"), executed);
    }

    @Test
    public void skippedStepIsPassedOver() throws Exception {
        Task task = engine.register(spec(new TestStep("a", 0), new TestStep("b", 0)));
        // Step 1 stays skipped; step 2 is skipped and unskipped, so only "b" runs.
        task.getStep(1).skip();
        task.getStep(2).skip();
        task.getStep(2).unskip();
        assertTrue(task.getStep(1).isSkipped());
        runToEnd(task);
        assertEquals(StepExecutionState.SKIPPED, task.getStep(1).getState());
        assertEquals(newArrayList("b"), executed);
    }

    @Test
    public void listenerIsContextAttributeAndHearsTransitions() throws Exception {
        final List<String> heard = newArrayList();
        ExecutionStateListener listener = new ExecutionStateListener() {
            public void stepStateChanged(StepExecutionStateEvent event) {
                heard.add(event.step().getDescription() + ":" + event.currentState());
            }

            public void taskStateChanged(TaskExecutionStateEvent event) {
                heard.add(event.prevState() + ">" + event.currentState());
                // True only for the move from STOPPED to CANCELLED.
                if (Transitions.checkTransition(event, TaskExecutionState.STOPPED, TaskExecutionState.CANCELLED)) {
                    heard.add("cancelled");
                }
            }
        };
        TaskSpecification spec = spec(new TestStep("a", 1));
        spec.getListeners().add(listener);
        Task task = engine.register(spec);
        // The engine stores each listener as a context attribute under its class name.
        assertSame(listener, task.getContext().getAttribute(listener.getClass().getName()));

        runToEnd(task);
        engine.cancel(task.getId());
        // Task starts, step runs and fails, the failure stops the task, and cancel moves it on
        // from STOPPED.
        assertEquals(newArrayList("PENDING>EXECUTING", "a:EXECUTING", "a:FAILED", "EXECUTING>STOPPED", "STOPPED>CANCELLED", "cancelled"), heard);
        // Cancelling archives the task in its CANCELLED state.
        assertEquals(TaskExecutionState.CANCELLED, archived.get(0).getState());
    }

    @Test
    public void movesPendingStepsAndStopsOrAbortsARunningTask() throws Exception {
        Task task = engine.register(spec(new TestStep("a", 0), new TestStep("b", 0), new TestStep("c", 0)));
        // Moving step 3 to position 1 before the run makes "c" run first.
        task.moveStep(3, 1);
        runToEnd(task);
        assertEquals(newArrayList("c", "a", "b"), executed);

        // A stop 100 ms into a 300 ms step lets that step finish as DONE and leaves the next one
        // PENDING.
        task = engine.register(spec(new TestStep("slow", 0, 300), new TestStep("next", 0)));
        engine.execute(task.getId());
        Thread.sleep(100);
        engine.stopExecution(task.getId());
        waitFor(task);
        assertEquals(TaskExecutionState.STOPPED, task.getState());
        assertEquals(StepExecutionState.DONE, task.getStep(1).getState());
        assertEquals(StepExecutionState.PENDING, task.getStep(2).getState());

        // Here the step would sleep 60 s, beyond waitFor's 5 s, so abort is expected to end it
        // early, marking it FAILED.
        task = engine.register(spec(new TestStep("hangs", 0, 60000)));
        engine.execute(task.getId());
        Thread.sleep(100);
        engine.abortExecution(task.getId());
        waitFor(task);
        assertEquals(TaskExecutionState.STOPPED, task.getState());
        assertEquals(StepExecutionState.FAILED, task.getStep(1).getState());
    }

    private TaskSpecification spec(Step... steps) {
        TaskSpecification spec = new TaskSpecification("test task", "admin", Lists.newArrayList(steps));
        spec.getMetadata().put("taskType", "CONTROL");
        return spec;
    }

    private void runToEnd(Task task) throws InterruptedException {
        engine.execute(task.getId());
        waitFor(task);
    }

    private void waitFor(Task task) throws InterruptedException {
        // Polls every 10 ms for at most 500 rounds, about 5 s; on timeout it returns without
        // failing and the assertions that follow decide.
        for (int i = 0; i < 500 && task.getState() == TaskExecutionState.EXECUTING; i++) {
            Thread.sleep(10);
        }
    }

    private class TestStep implements Step {
        private final String name;
        /**
         * Not final: each run decrements it.
         */
        private int failures;
        private final long millis;

        TestStep(String name, int failures) {
            this(name, failures, 0);
        }

        TestStep(String name, int failures, long millis) {
            this.name = name;
            this.failures = failures;
            this.millis = millis;
        }

        public int getOrder() {
            // Every step has order 0, so only the specification's list order decides the run
            // order.
            return 0;
        }

        public String getDescription() {
            return name;
        }

        public StepExitCode execute(ExecutionContext ctx) throws InterruptedException {
            executed.add(name);
            Thread.sleep(millis);
            // Logged before the possible throw, so a failing step's log also holds its "running"
            // line.
            ctx.logOutput("running " + name);
            // Post-decrement: with 1, the first run sees 1 > 0 and throws, later runs see 0 and
            // succeed.
            if (failures-- > 0) {
                throw new IllegalStateException(name + " breaks");
            }
            return StepExitCode.SUCCESS;
        }
    }
}
