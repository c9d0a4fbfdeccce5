package com.torrotro.deployit.plugin.api.flow;

/**
 * A unit of work of a task. Steps of a plan run by ascending order.
 */
public interface Step {

    int getOrder();

    String getDescription();

    StepExitCode execute(ExecutionContext ctx) throws Exception;
}
