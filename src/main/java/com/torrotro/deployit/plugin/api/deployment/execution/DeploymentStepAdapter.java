package com.torrotro.deployit.plugin.api.deployment.execution;

import com.torrotro.deployit.plugin.api.execution.Step.Result;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;

/**
 * Lets the engine run a step of the execution step API as a flow Step: same order and description, the
 * flow context handed on as the step's context, and its Result returned as a StepExitCode.
 */
public class DeploymentStepAdapter implements Step {

    @SuppressWarnings("rawtypes")
    private final com.torrotro.deployit.plugin.api.execution.Step step;
    private final int order;

    public DeploymentStepAdapter(DeploymentStep step) {
        this(step, step.getOrder());
    }

    protected DeploymentStepAdapter(com.torrotro.deployit.plugin.api.execution.Step<?> step, int order) {
        this.step = step;
        this.order = order;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public String getDescription() {
        return step.getDescription();
    }

    @Override
    @SuppressWarnings("unchecked")
    public StepExitCode execute(ExecutionContext ctx) throws Exception {
        Result result = step.execute(context(ctx));
        return result == Result.SUCCESS ? StepExitCode.SUCCESS : StepExitCode.FAIL;
    }

    /** The context the step is run with. */
    protected com.torrotro.deployit.plugin.api.execution.ExecutionContext context(ExecutionContext ctx) {
        return new Context(ctx);
    }

    /** The engine's context, as the execution step API's. */
    protected static class Context implements DeploymentExecutionContext {
        private final ExecutionContext ctx;

        protected Context(ExecutionContext ctx) {
            this.ctx = ctx;
        }

        @Override
        public void logOutput(String output) {
            ctx.logOutput(output);
        }

        @Override
        public void logError(String error) {
            ctx.logError(error);
        }

        @Override
        public void logError(String error, Throwable t) {
            ctx.logError(error, t);
        }

        @Override
        public Object getAttribute(String name) {
            return ctx.getAttribute(name);
        }

        @Override
        public void setAttribute(String name, Object value) {
            ctx.setAttribute(name, value);
        }
    }
}
