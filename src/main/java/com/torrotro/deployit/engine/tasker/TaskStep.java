/*
 * Wraps a flow Step for the engine with its state, dates, failure count and a log buffer. It runs
 * the implementation through an ExecutionContext whose log calls append to that buffer and whose
 * attributes are the owning task's context. skip and unskip go through the task's changeStepState
 * under the task's lock, so listeners hear of them as they hear of the runner's changes. setState
 * then updates the dates and counts.
 */
package com.torrotro.deployit.engine.tasker;

import com.torrotro.deployit.engine.api.execution.StepExecutionState;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;

import org.joda.time.DateTime;

import static com.google.common.base.Preconditions.checkState;
import static com.torrotro.deployit.engine.api.execution.StepExecutionState.FAILED;
import static com.torrotro.deployit.engine.api.execution.StepExecutionState.PENDING;
import static com.torrotro.deployit.engine.api.execution.StepExecutionState.SKIP;

/**
 * A step of a task as the engine runs it: the flow Step, its state, dates and log.
 */
public class TaskStep implements com.torrotro.deployit.task.TaskStep {

    private final Task task;
    private final Step implementation;
    /**
     * Volatile, so the runner, getters and skip callers on other threads read the latest value
     * without the lock.
     */
    private volatile StepExecutionState state = PENDING;
    private volatile DateTime startDate;
    private volatile DateTime completionDate;
    private volatile int failureCount;
    /**
     * Starts at creation time and is renewed on each state change and each log append.
     */
    private volatile long lastModification = System.currentTimeMillis();
    /**
     * StringBuffer synchronizes its own methods, so appends from the step's thread and getLog from
     * others do not interleave within a call.
     */
    private final StringBuffer log = new StringBuffer();

    TaskStep(Task task, Step implementation) {
        this.task = task;
        this.implementation = implementation;
    }

    public Step getImplementation() {
        return implementation;
    }

    @Override
    public String getDescription() {
        return implementation.getDescription();
    }

    @Override
    public StepExecutionState getState() {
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
    public int getFailureCount() {
        return failureCount;
    }

    @Override
    public String getLog() {
        return log.toString();
    }

    @Override
    public Calendar getLastModificationDate() {
        // A new Calendar in the default time zone on each call, so a caller may modify it.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(lastModification);
        return calendar;
    }

    @Override
    public boolean canSkip() {
        // Only a step waiting to run or one that failed may be skipped; an executing or finished
        // step may not.
        return state == PENDING || state == FAILED;
    }

    @Override
    public void skip() {
        // runSteps holds the same lock while it checks isSkipped and marks a step EXECUTING, so a
        // skip cannot land between those two steps.
        synchronized (task) {
            checkState(canSkip(), "Step %s is %s and cannot be skipped", getDescription(), state);
            // SKIP is only a mark; the runner turns it into SKIPPED when it reaches the step.
            task.changeStepState(this, SKIP);
        }
    }

    @Override
    public boolean isSkipped() {
        return state == SKIP;
    }

    @Override
    public void unskip() {
        synchronized (task) {
            checkState(isSkipped(), "Step %s is %s, not skipped", getDescription(), state);
            // Back to PENDING, so the next run executes the step.
            task.changeStepState(this, PENDING);
        }
    }

    /**
     * Called from Task.changeStepState after the event has captured the old state.
     */
    void setState(StepExecutionState state) {
        this.state = state;
        if (state == StepExecutionState.EXECUTING) {
            startDate = new DateTime();
            // Cleared so a rerun does not show the completion date of the previous attempt.
            completionDate = null;
        } else if (state == StepExecutionState.DONE || state == FAILED) {
            completionDate = new DateTime();
            // A step that fails twice and then succeeds ends with a count of 2.
            failureCount += state == FAILED ? 1 : 0;
        }
        lastModification = System.currentTimeMillis();
    }

    /**
     * Runs the implementation; an exception it throws is logged and counts as a failure.
     */
    StepExitCode execute() {
        // A new context on each run: logs go to this step, and attributes are shared with the
        // whole task.
        ExecutionContext context = new StepContext();
        try {
            // The returned exit code is passed through as is; only a thrown exception is turned
            // into FAIL here.
            return implementation.execute(context);
        } catch (Exception e) {
            context.logError("Step failed", e);
            return StepExitCode.FAIL;
        }
    }

    void appendLog(String text) {
        // Each entry ends with a newline and renews the last-modification time.
        log.append(text).append('\n');
        lastModification = System.currentTimeMillis();
    }

    private class StepContext implements ExecutionContext {
        @Override
        public void logOutput(String output) {
            appendLog(output);
        }

        @Override
        public void logError(String error) {
            appendLog(error);
        }

        @Override
        public void logError(String error, Throwable t) {
            StringWriter trace = new StringWriter();
            t.printStackTrace(new PrintWriter(trace));
            // The message is followed by the full stack trace in the step's log.
            appendLog(error + "\n" + trace);
        }

        @Override
        public Object getAttribute(String name) {
            // Attributes live in the task's context, so a value set by one step is seen by later
            // steps, and an ExecutionStateListener set here starts receiving notifications.
            return task.getContext().getAttribute(name);
        }

        @Override
        public void setAttribute(String name, Object value) {
            task.getContext().setAttribute(name, value);
        }
    }
}
