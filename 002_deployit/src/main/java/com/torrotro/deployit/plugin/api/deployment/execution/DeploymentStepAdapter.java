package com.torrotro.deployit.plugin.api.deployment.execution;

import com.torrotro.deployit.plugin.api.execution.Step.Result;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;

/**
 * Lets the engine run a DeploymentStep of the execution step API as a flow Step: same order and description, the
 * flow context handed on as a DeploymentExecutionContext, and its Result returned as a StepExitCode.
 */
public class DeploymentStepAdapter implements Step {

    private final DeploymentStep step;

    public DeploymentStepAdapter(DeploymentStep step) {
        this.step = step;
    }

    @Override
    public int getOrder() {
        return step.getOrder();
    }

    @Override
    public String getDescription() {
        return step.getDescription();
    }

    @Override
    public StepExitCode execute(final ExecutionContext ctx) throws Exception {
        Result result = step.execute(new DeploymentExecutionContext() {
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
        });
        return result == Result.SUCCESS ? StepExitCode.SUCCESS : StepExitCode.FAIL;
    }
}
