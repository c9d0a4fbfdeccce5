package com.torrotro.deployit.plugin.api.inspection;

import com.torrotro.deployit.plugin.api.execution.Step.Result;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;

/**
 * Lets the engine run an InspectionStep as a flow Step, as DeploymentStepAdapter does for deployment steps: the
 * flow context handed on as an InspectionExecutionContext whose discovered items are added to the given list.
 */
public class InspectionStepAdapter implements Step {

    private final InspectionStep step;
    private final List<ConfigurationItem> discovered;

    public InspectionStepAdapter(InspectionStep step, List<ConfigurationItem> discovered) {
        this.step = step;
        this.discovered = discovered;
    }

    @Override
    public int getOrder() {
        return 0;
    }

    @Override
    public String getDescription() {
        return step.getDescription();
    }

    @Override
    public StepExitCode execute(final ExecutionContext ctx) throws Exception {
        Result result = step.execute(new InspectionExecutionContext() {
            @Override
            public void discovered(ConfigurationItem item) {
                discovered.add(item);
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
        });
        return result == Result.SUCCESS ? StepExitCode.SUCCESS : StepExitCode.FAIL;
    }
}
