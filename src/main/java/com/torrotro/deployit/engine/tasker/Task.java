/*
 * The engine's live task. It holds its steps in order and a state that goes from PENDING to
 * EXECUTING and on to EXECUTED or STOPPED, then to DONE or CANCELLED. Each start creates a new
 * thread that runs runSteps. runSteps holds the task's lock only for bookkeeping and releases it
 * while a step executes, so stop, skip and queries are not blocked by a long step. The task state
 * is assigned only in changeState. Step states change through changeStepState. Both build the
 * event from the old state and tell each listener found in the context.
 */
package com.torrotro.deployit.engine.tasker;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.engine.api.execution.StepExecutionState;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.spi.execution.ExecutionStateListener;
import com.torrotro.deployit.engine.spi.execution.StepExecutionStateEvent;
import com.torrotro.deployit.engine.spi.execution.TaskExecutionStateEvent;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;
import static com.torrotro.deployit.engine.api.execution.TaskExecutionState.CANCELLED;
import static com.torrotro.deployit.engine.api.execution.TaskExecutionState.DONE;
import static com.torrotro.deployit.engine.api.execution.TaskExecutionState.EXECUTED;
import static com.torrotro.deployit.engine.api.execution.TaskExecutionState.EXECUTING;
import static com.torrotro.deployit.engine.api.execution.TaskExecutionState.PENDING;
import static com.torrotro.deployit.engine.api.execution.TaskExecutionState.STOPPED;

/**
 * A registered task. State changes happen under the task's lock and are told to the listeners in its context.
 * A run executes the steps that are not final yet, in order; a failing step stops the task, and a later run
 * starts again at that step.
 */
public class Task implements com.torrotro.deployit.task.Task {

    private final String id;
    private final String description;
    private final Map<String, String> metadata;
    private final List<TaskStep> steps = Lists.newArrayList();
    /**
     * Listeners are stored here as attributes, so step code can add or remove them through its
     * ExecutionContext.
     */
    private final TaskExecutionContext context = new TaskExecutionContext();
    private volatile String owner;
    /**
     * Volatile fields are written under the lock but read without it by getters, the runner thread
     * and callers waiting on other threads.
     */
    private volatile TaskExecutionState state = PENDING;
    private volatile DateTime startDate;
    private volatile DateTime completionDate;
    /**
     * 1-based number of the step the runner last reached; it stays 0 until a run reaches a step
     * that is not final.
     */
    private volatile int currentStepNr;
    private volatile int failureCount;
    private volatile boolean stopRequested;
    private volatile Thread thread;

    public Task(String id, TaskSpecification specification) {
        this.id = id;
        this.description = specification.getDescription();
        this.owner = specification.getOwner();
        // Copied, so later changes to the specification's metadata do not reach the task.
        this.metadata = Maps.newHashMap(specification.getMetadata());
        for (Step step : specification.getSteps()) {
            steps.add(new TaskStep(this, step));
        }
        for (ExecutionStateListener listener : specification.getListeners()) {
            // Keyed by class name, so two listeners of the same class leave only the later one
            // registered.
            context.setAttribute(listener.getClass().getName(), listener);
        }
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getLabel() {
        return description;
    }

    @Override
    public Map<String, String> getMetadata() {
        return metadata;
    }

    public TaskExecutionContext getContext() {
        return context;
    }

    @Override
    public String getOwner() {
        return owner;
    }

    void setOwner(String owner) {
        this.owner = owner;
    }

    @Override
    public TaskExecutionState getState() {
        return state;
    }

    @Override
    public DateTime getStartDate() {
        return startDate;
    }

    @Override
    public DateTime getCompletionDate() {
        return completionDate;
    }

    @Override
    public int getCurrentStepNr() {
        return currentStepNr;
    }

    @Override
    public int getFailureCount() {
        return failureCount;
    }

    @Override
    public synchronized int getNrSteps() {
        return steps.size();
    }

    @Override
    public int getNrOfSteps() {
        return getNrSteps();
    }

    @Override
    public synchronized List<TaskStep> getSteps() {
        // A copy, so callers can iterate it while moveStep reorders the list.
        return Lists.newArrayList(steps);
    }

    @Override
    public synchronized TaskStep getStep(int stepNr) {
        // stepNr is 1-based; 0 or a number above the count throws IndexOutOfBoundsException.
        return steps.get(stepNr - 1);
    }

    /**
     * Only while the task does not run, and only among steps that have not been executed.
     */
    @Override
    public synchronized void moveStep(int stepNr, int newPosition) {
        checkState(state == PENDING || state == STOPPED, "Task %s is %s; steps can only be moved while it is not running", id, state);
        checkArgument(newPosition >= 1 && newPosition <= steps.size(), "No position %s in task %s", newPosition, id);
        // Every step from the old to the new position, both ends included, changes its number, so
        // each must still be unexecuted. For moveStep(2, 5) that means steps 2 through 5 are
        // checked.
        for (int nr = Math.min(stepNr, newPosition); nr <= Math.max(stepNr, newPosition); nr++) {
            checkArgument(!getStep(nr).getState().isFinal(), "Step %s of task %s has already been executed", nr, id);
        }
        // Removal shortens the list before the insert. With five steps, moveStep(2, 5) takes index
        // 1 out and inserts it at index 4, so the old step 2 ends last and steps 3 to 5 move up by
        // one.
        steps.add(newPosition - 1, steps.remove(stepNr - 1));
    }

    synchronized void start() {
        checkState(state == PENDING || state == STOPPED, "Task %s is %s and cannot be started", id, state);
        // Only the first start sets it, so a restarted task keeps its original start date.
        if (startDate == null) {
            startDate = new DateTime();
        }
        // Clears a stop left over from the previous run, which would otherwise stop the new run
        // before its first step.
        stopRequested = false;
        // The state becomes EXECUTING before the thread exists, so a stop or abort issued right
        // after start passes its state check.
        changeState(EXECUTING);
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runSteps();
            }
        }, "task-" + id);
        // The lock is still held here, so the new thread waits at its first synchronized block
        // until start returns.
        thread.start();
    }

    /**
     * Stops after the running step; with abort, the running step is interrupted and fails.
     */
    synchronized void stop(boolean abort) {
        checkState(state == EXECUTING, "Task %s is %s, not executing", id, state);
        // The runner checks this flag only before a step that is not final. If no such step
        // remains, the run still ends EXECUTED.
        stopRequested = true;
        if (abort && thread != null) {
            // Whether the step reacts depends on its code; either way, runSteps sees the interrupt
            // flag after execute returns and fails the step.
            thread.interrupt();
        }
    }

    synchronized void cancel() {
        checkState(state == PENDING || state == STOPPED, "Task %s is %s; only a pending or stopped task can be cancelled", id, state);
        // Set here because a cancelled task never reaches the EXECUTED assignment in runSteps.
        completionDate = new DateTime();
        changeState(CANCELLED);
    }

    synchronized void done() {
        checkState(state == EXECUTED, "Task %s is %s; only an executed task can be archived", id, state);
        changeState(DONE);
    }

    /**
     * Runs on the task's own thread. Each round locks the task to pick the next step and record
     * its start, runs the step unlocked, then locks again to record the outcome.
     */
    private void runSteps() {
        try {
            // Size and step are read fresh under the lock on each round rather than through an
            // iterator.
            for (int i = 0; ; i++) {
                TaskStep step;
                synchronized (this) {
                    if (i == steps.size()) {
                        completionDate = new DateTime();
                        changeState(EXECUTED);
                        return;
                    }
                    step = steps.get(i);
                    // Steps already final, such as those done in an earlier run, are passed over,
                    // so a restart resumes at the first step that is not final.
                    if (step.getState().isFinal()) {
                        continue;
                    }
                    // Index 2 gives step number 3; the number is set before the stop check, so a
                    // stopped task points at the step it would run next.
                    currentStepNr = i + 1;
                    if (stopRequested) {
                        changeState(STOPPED);
                        return;
                    }
                    // A step marked SKIP becomes SKIPPED here, and the loop moves on without
                    // executing it.
                    if (step.isSkipped()) {
                        changeStepState(step, StepExecutionState.SKIPPED);
                        continue;
                    }
                    changeStepState(step, StepExecutionState.EXECUTING);
                }
                // The step runs outside the lock, so skip, unskip, stop and getters on other
                // threads can proceed meanwhile.
                StepExitCode exitCode = step.execute();
                synchronized (this) {
                    // Thread.interrupted also clears the flag. An abort that arrives just after a
                    // step succeeded still fails that step.
                    if (Thread.interrupted()) {
                        step.appendLog("Aborted");
                        exitCode = StepExitCode.FAIL;
                    }
                    if (exitCode == StepExitCode.SUCCESS) {
                        changeStepState(step, StepExecutionState.DONE);
                    } else {
                        // Counts failed steps over all runs of the task; the step's own count
                        // rises in TaskStep.setState.
                        failureCount++;
                        changeStepState(step, StepExecutionState.FAILED);
                        changeState(STOPPED);
                        return;
                    }
                }
            }
        } catch (RuntimeException e) {
            // Step exceptions are caught in TaskStep.execute, so what lands here comes from
            // bookkeeping or from a listener.
            logger.error("Task " + id + " broke off", e);
            synchronized (this) {
                // If a listener threw after changeState had already set EXECUTED or STOPPED, that
                // state is kept.
                if (state == EXECUTING) {
                    changeState(STOPPED);
                }
            }
        }
    }

    synchronized void changeState(TaskExecutionState newState) {
        // The event is built before the assignment, so prevState is the state being left.
        TaskExecutionStateEvent event = new TaskExecutionStateEvent(this, state, newState);
        state = newState;
        // getListeners returns a fresh list, so a listener may set or unset attributes while it is
        // told. Listeners run under the task's lock, so a slow listener holds up the task.
        for (ExecutionStateListener listener : context.getListeners()) {
            listener.taskStateChanged(event);
        }
    }

    synchronized void changeStepState(TaskStep step, StepExecutionState newState) {
        // The step's state is read before setState, so the event carries the old state as
        // prevState.
        StepExecutionStateEvent event = new StepExecutionStateEvent(this, step, step.getState(), newState);
        step.setState(newState);
        for (ExecutionStateListener listener : context.getListeners()) {
            listener.stepStateChanged(event);
        }
    }

    @Override
    public String toString() {
        return id + " (" + description + ", " + state + ")";
    }

    private static final Logger logger = LoggerFactory.getLogger(Task.class);
}
