/*
 * Adds nothing to ExecutionContext; deployment steps are typed against this name.
 */
package com.torrotro.deployit.plugin.api.deployment.execution;

import com.torrotro.deployit.plugin.api.execution.ExecutionContext;

public interface DeploymentExecutionContext extends ExecutionContext {
}
