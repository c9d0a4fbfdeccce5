/*
 * Holds the result of planning: the steps in execution order, a checkpoint for each delta that has
 * steps, and execution state listeners. The getters return the live lists, so Planner fills the
 * plan through them, and writePlan renders the steps as text.
 */
package com.torrotro.deployit.deployment.planner;

import com.google.common.collect.Lists;
import com.torrotro.deployit.engine.spi.execution.ExecutionStateListener;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.flow.Step;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.List;

/**
 * The ordered steps of a deployment, and per delta the checkpoint: the step after which that delta is applied.
 */
public class Plan {

    private final List<Step> steps = Lists.newArrayList();
    private final List<Checkpoint> checkpoints = Lists.newArrayList();
    private final List<ExecutionStateListener> listeners = Lists.newArrayList();

    public List<Step> getSteps() {
        return steps;
    }

    public List<Checkpoint> getCheckpoints() {
        return checkpoints;
    }

    public List<ExecutionStateListener> getListeners() {
        return listeners;
    }

    /**
     * One line per step: its order and description. Returns the given writer.
     */
    public <W extends Writer> W writePlan(W writer) {
        // The PrintWriter is flushed but not closed, so the caller's writer stays open and the
        // caller still owns its closing.
        PrintWriter out = new PrintWriter(writer);
        for (Step step : steps) {
            out.println(step.getOrder() + "\t" + step.getDescription());
        }
        out.flush();
        return writer;
    }

    public static class Checkpoint {
        private final Delta delta;
        private final Step step;
        private final Operation operation;

        /**
         * Takes the operation from the delta; the other constructor lets a checkpoint carry a
         * different one.
         */
        public Checkpoint(Delta delta, Step step) {
            this(delta, step, delta.getOperation());
        }

        public Checkpoint(Delta delta, Step step, Operation operation) {
            this.delta = delta;
            this.step = step;
            this.operation = operation;
        }

        public Delta getDelta() {
            return delta;
        }

        public Step getStep() {
            return step;
        }

        public Operation getOperation() {
            return operation;
        }
    }
}
