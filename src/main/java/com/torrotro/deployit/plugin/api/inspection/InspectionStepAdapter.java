/*
 * Runs an InspectionStep through the flow engine: the inherited execute wraps the engine's context
 * by calling context(), which here yields a context whose discovered() appends to a list the
 * caller supplied.
 */
package com.torrotro.deployit.plugin.api.inspection;

import com.torrotro.deployit.plugin.api.deployment.execution.DeploymentStepAdapter;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;

/**
 * The adapter for an InspectionStep: its context also adds the discovered items to the given list.
 */
public class InspectionStepAdapter extends DeploymentStepAdapter {

    private final List<ConfigurationItem> discovered;

    public InspectionStepAdapter(InspectionStep step, List<ConfigurationItem> discovered) {
        // Order 0 is fixed, because an inspection step has no order of its own.
        super(step, 0);
        this.discovered = discovered;
    }

    @Override
    protected com.torrotro.deployit.plugin.api.execution.ExecutionContext context(ExecutionContext ctx) {
        return new Inspection(ctx);
    }

    private class Inspection extends Context implements InspectionExecutionContext {
        Inspection(ExecutionContext ctx) {
            super(ctx);
        }

        @Override
        public void discovered(ConfigurationItem item) {
            // As an inner class it reaches the adapter's list directly; that list is the caller's
            // own, not a copy.
            discovered.add(item);
        }
    }
}
