/*
 * Pairs a script run, configured through the BaseExecutionStep constructor, with an order value
 * returned by getOrder; execute hands the deployment context straight to handleExecute.
 */
package com.torrotro.deployit.plugin.generic.step;

import com.torrotro.deployit.plugin.api.deployment.execution.DeploymentExecutionContext;
import com.torrotro.deployit.plugin.api.deployment.execution.DeploymentStep;
import com.torrotro.deployit.plugin.api.execution.Step;
import com.torrotro.deployit.plugin.overthere.HostContainer;

import java.util.Map;

public class ScriptExecutionStep extends BaseExecutionStep<DeploymentExecutionContext>
		implements DeploymentStep {

	/**
	 * Set once in the constructor; no setter exists.
	 */
	private int order;

	public ScriptExecutionStep(int order, String scriptPath, HostContainer container, Map<String, Object> vars,
							   String description) {
		super(scriptPath, container, vars, description);
		this.order = order;
	}

	public int getOrder() {
		return order;
	}

	/**
	 * The context is passed as is, without the output filtering that InspectScriptExecutionStep
	 * adds.
	 */
	public Step.Result execute(DeploymentExecutionContext ctx) throws Exception {
		return handleExecute(ctx);
	}

}
