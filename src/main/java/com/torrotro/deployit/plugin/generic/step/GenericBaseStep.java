package com.torrotro.deployit.plugin.generic.step;

import com.torrotro.deployit.plugin.api.deployment.execution.DeploymentExecutionContext;
import com.torrotro.deployit.plugin.api.deployment.execution.DeploymentStep;
import com.torrotro.deployit.plugin.api.execution.Step;
import com.torrotro.deployit.plugin.overthere.HostContainer;

/**
 * Base implementation of {@link com.torrotro.deployit.plugin.api.deployment.execution.DeploymentStep}, providing 
 * the ability to execute in an ordered fashion.
 * Subclasses must implement {@link #doExecute()}. This method will be invoked by the {@link
 * #execute(com.torrotro.deployit.plugin.api.deployment.execution.DeploymentExecutionContext)}
 * method.
 */
@Deprecated
public abstract class GenericBaseStep extends BaseStep<DeploymentExecutionContext> implements DeploymentStep {

	/**
	 * Returned by getOrder and used by DeploymentStep to order this step among the others.
	 */
	private int order;

	protected GenericBaseStep(int order, String description, HostContainer container) {
		super(description, container);
		this.order = order;
	}

	protected GenericBaseStep(int order, HostContainer container) {
		this(order, null, container);
	}

	public int getOrder() {
		return order;
	}

	/**
	 * Delegates to handleExecute so connections are opened lazily and closed after doExecute.
	 */
	public Step.Result execute(DeploymentExecutionContext ctx) throws Exception {
		return handleExecute(ctx);
	}
}
