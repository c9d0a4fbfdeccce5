package com.torrotro.deployit.plugin.api.execution;

/**
 * A step of the execution step API, run with a context of type C (the engine runs deployment steps through
 * deployment.execution.DeploymentStepAdapter).
 */
public interface Step<C extends ExecutionContext> {

    String getDescription();

    Result execute(C ctx) throws Exception;

    enum Result {
        SUCCESS, FAIL
    }
}
