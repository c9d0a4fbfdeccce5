/*
 * A deployment step ordered at 100 whose execute only logs a repository-update message to the
 * execution context and reports success.
 */
package com.torrotro.deployit.task.step;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;

public class RepositoryUpdateStep implements Step {

    @Override
    public int getOrder() {
        return 100;
    }


    @Override
    public String getDescription() {
        return "Update the repository with your deployment.";
    }

    @Override
    public StepExitCode execute(ExecutionContext ctx) throws Exception {
        ctx.logOutput("Updating the repository... OK");
        // Nothing here can fail, so success is the only exit code returned.
        return StepExitCode.SUCCESS;
    }
}
